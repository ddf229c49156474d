/*
 * Orders PGP key pairs alphabetically by their first user ID, ignoring case by upper-casing both
 * sides.
 */
package com.ixderia.secureemail.adapter;

import android.annotation.SuppressLint;

import com.didisoft.pgp.KeyPairInformation;

import java.util.Comparator;

class KeyUserIdComparator implements Comparator {
    final KeyAdapter owner;

    KeyUserIdComparator(KeyAdapter adapter) {
        owner = adapter;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public int compare(Object firstKey, Object secondKey) {
        return compareByUserId((KeyPairInformation) firstKey, (KeyPairInformation) secondKey);
    }

    @SuppressLint("DefaultLocale")
    public int compareByUserId(KeyPairInformation first, KeyPairInformation second) {
        // Only the first user ID counts, and a key with no user IDs throws here. toUpperCase uses
        // the default locale, so in Turkish, for example, "i" maps to a dotted capital and sorts
        // differently.
        return first.getUserIDs()[0].toUpperCase().compareTo(second.getUserIDs()[0].toUpperCase());
    }
}
