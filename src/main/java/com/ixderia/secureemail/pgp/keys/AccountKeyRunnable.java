/*
 * Runnable bound to one account that calls KeyManager.deleteKeysForAccount for it when run,
 * letting the deletion be deferred.
 */
package com.ixderia.secureemail.pgp.keys;

import com.ixderia.secureemail.oldcode.Account;

final class AccountKeyRunnable implements Runnable {
    private final Account account;

    private AccountKeyRunnable(Account account) {
        this.account = account;
    }

    public static Runnable create(Account account) {
        return new AccountKeyRunnable(account);
    }

    @Override
    public void run() {
        KeyManager.deleteKeysForAccount(account);
    }
}
