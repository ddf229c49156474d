/*
 * Singleton Action1 that AccountVerifier passes as its error callback. Its call body is empty, so
 * any error it receives is dropped.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action1;

final class VerificationErrorLogger implements Action1 {
    private static final VerificationErrorLogger INSTANCE = new VerificationErrorLogger();

    private VerificationErrorLogger() {
    }

    public static Action1 getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(Object throwable) {
    }
}
