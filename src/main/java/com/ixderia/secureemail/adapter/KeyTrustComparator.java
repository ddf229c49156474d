package com.ixderia.secureemail.adapter;

import com.didisoft.pgp.KeyPairInformation;

import java.util.Comparator;

class KeyTrustComparator implements Comparator {
    final KeyAdapter owner;

    KeyTrustComparator(KeyAdapter adapter) {
        owner = adapter;
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compareByTrust((KeyPairInformation) obj, (KeyPairInformation) obj1);
    }

    public int compareByTrust(KeyPairInformation keypairinformation, KeyPairInformation keypairinformation1) {
        // Orders keys by trust value, lowest first, comparing the two values as Byte objects.
        return Byte.valueOf(keypairinformation.getTrust()).compareTo(Byte.valueOf(keypairinformation1.getTrust()));
    }
}
