package com.ixderia.secureemail.database.schema.columns;

/**
 * Columns of the KEYS table. state holds a KeyOrigin ordinal.
 */
public enum KeyStateColumns {
    keyId,
    state
}
