/*
 * Orders PGP key pairs in ascending order of their trust byte, for use as a raw Comparator.
 */
package com.ixderia.secureemail.adapter;

import com.didisoft.pgp.KeyPairInformation;

import java.util.Comparator;

class KeyTrustComparator implements Comparator {
    final KeyAdapter owner;

    KeyTrustComparator(KeyAdapter adapter) {
        owner = adapter;
    }

    @Override
    public int compare(Object firstKey, Object secondKey) {
        // Both arguments must be KeyPairInformation; any other type throws ClassCastException.
        return compareByTrust((KeyPairInformation) firstKey, (KeyPairInformation) secondKey);
    }

    public int compareByTrust(KeyPairInformation first, KeyPairInformation second) {
        // Byte comparison is signed, so a trust byte of 0x80 (-128) sorts before 0x01.
        return Byte.valueOf(first.getTrust()).compareTo(Byte.valueOf(second.getTrust()));
    }
}
