/*
 * Predicate that casts each tested item to KeyPairInformation and returns KeyManager.isKeyInList
 * for it and the list given at creation. The list is held by reference.
 */
package com.ixderia.secureemail.pgp.keys;

import com.didisoft.pgp.KeyPairInformation;

import java.util.ArrayList;

import java8.util.function.Predicate;

final class KeyListPredicate implements Predicate {
    private final ArrayList keyList;

    private KeyListPredicate(ArrayList keyList) {
        this.keyList = keyList;
    }

    public static Predicate create(ArrayList keyList) {
        return new KeyListPredicate(keyList);
    }

    @Override
    public boolean test(Object obj) {
        return KeyManager.isKeyInList(keyList, (KeyPairInformation) obj);
    }
}
