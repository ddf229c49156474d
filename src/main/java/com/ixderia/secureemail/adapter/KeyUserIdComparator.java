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
    public int compare(Object obj, Object obj1) {
        return compareByUserId((KeyPairInformation) obj, (KeyPairInformation) obj1);
    }

    @SuppressLint("DefaultLocale")
    public int compareByUserId(KeyPairInformation keypairinformation, KeyPairInformation keypairinformation1) {
        // Sorts by the first user ID only, upper-cased in the default locale. A key with an empty
        // user ID array throws ArrayIndexOutOfBoundsException.
        return keypairinformation.getUserIDs()[0].toUpperCase().compareTo(keypairinformation1.getUserIDs()[0].toUpperCase());
    }
}
