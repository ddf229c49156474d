/*
 * A serializable set of key-generation inputs; if the defaults are left unchanged, it asks for a
 * 4096-bit RSA key, and the other fields start empty or zero.
 */
package com.ixderia.secureemail.pgp.config;

import com.didisoft.pgp.KeyAlgorithm;

import java.io.Serializable;

public class KeyGenParams implements Serializable {
    public KeyAlgorithm algorithm = KeyAlgorithm.RSA;
    public String comment;
    public long expiration;
    public String email;
    public int keySize = 4096;
    public String password;
    public String userName;
}
