/*
 * Predicate that casts each tested item to KeyPairInformation and returns KeyManager.isKeyIdMatch
 * for it against the key id string fixed at creation.
 */
package com.ixderia.secureemail.pgp.keys;

import com.didisoft.pgp.KeyPairInformation;

import java8.util.function.Predicate;

final class KeyIdPredicate implements Predicate {
    private final String keyId;

    private KeyIdPredicate(String keyId) {
        this.keyId = keyId;
    }

    public static Predicate create(String keyId) {
        return new KeyIdPredicate(keyId);
    }

    @Override
    public boolean test(Object param) {
        return KeyManager.isKeyIdMatch(keyId, (KeyPairInformation) param);
    }
}
