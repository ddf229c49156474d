/*
 * Singleton Func1 that AccountVerifier passes to onErrorReturn. It logs the error, then returns
 * false only for an OAuthException whose message contains the 403 response text. Every other error
 * returns true, and so does a null message.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.util.AppLogger;
import com.taldador.client.OAuthException;

import rx.functions.Func1;

final class VerificationErrorMapper implements Func1 {
    private static final VerificationErrorMapper INSTANCE = new VerificationErrorMapper();

    private VerificationErrorMapper() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object error) {
        Throwable t = (Throwable) error;
        AppLogger.logError((Exception) t);
        boolean isConnectionIssue = false;
        String exMessage = t.getMessage();

        // only a 403 from the auth layer counts as a credentials failure
        if (!(t instanceof OAuthException) || exMessage == null || !exMessage.contains("confirm response code: 403")) {
            isConnectionIssue = true;
        }
        return isConnectionIssue;
    }
}
