/*
 * Supplies the base URL string from AccountClient.buildBaseUrl to Observable.fromCallable, so the
 * URL is resolved only when fetchToken's chain is subscribed.
 */
package com.ixderia.billing.account;

import java.util.concurrent.Callable;

final class TokenCallable implements Callable<String> {
    private final AccountClient owner;

    private TokenCallable(AccountClient owner) {
        this.owner = owner;
    }

    public static Callable<String> of(final AccountClient owner) {
        return new TokenCallable(owner);
    }

    @Override
    public String call() {
        return owner.buildBaseUrl();
    }
}
