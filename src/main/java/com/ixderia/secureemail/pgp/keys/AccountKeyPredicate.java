/*
 * Predicate holding an account array: casts each tested item to KeyPairInformation and returns
 * KeyManager.isAccountKey for it and those accounts. Items of any other type throw
 * ClassCastException.
 */
package com.ixderia.secureemail.pgp.keys;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.oldcode.Account;

import java8.util.function.Predicate;

final class AccountKeyPredicate implements Predicate {
    private final Account[] accounts;

    private AccountKeyPredicate(Account[] accounts) {
        this.accounts = accounts;
    }

    public static Predicate create(Account[] accounts) {
        return new AccountKeyPredicate(accounts);
    }

    @Override
    public boolean test(Object obj) {
        return KeyManager.isAccountKey(accounts, (KeyPairInformation) obj);
    }
}
