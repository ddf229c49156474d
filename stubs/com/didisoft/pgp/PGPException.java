// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

public class PGPException extends Exception {
    public PGPException(String message) {
        super(message);
    }

    public PGPException(String message, Throwable cause) {
        super(message, cause);
    }
}
