// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp.exceptions;

import com.didisoft.pgp.PGPException;

public class NoPublicKeyFoundException extends PGPException {
    public NoPublicKeyFoundException(String message) {
        super(message);
    }
}
