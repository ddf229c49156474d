package com.ixderia.secureemail.pgp.keys;

/**
 * Origin of a stored key.
 */
public enum KeyOrigin {
    /**
     * Stored per key id to record how the key entered the store.
     */
    MANUALLY_IMPORTED,
    CASHED
}
