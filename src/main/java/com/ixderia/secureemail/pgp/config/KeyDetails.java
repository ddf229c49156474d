/*
 * A plain mutable holder for one stored key: its owner identity, fingerprint and key id, a default
 * flag, a timestamp, and where its public and secret key files live.
 */
package com.ixderia.secureemail.pgp.config;

public class KeyDetails {
    public String email;
    public String fingerprint;
    public boolean isDefault;
    public String name;
    public long timestamp;
    public String publicKeyFileName;
    public String secretKeyFileName;
    public String keyDirectory;
    public boolean armored;
    public long keyId;
}
