/*
 * Stateless singleton Func1 that casts each item to JwsResult, hands it to
 * AccountSetup.extractResult and returns that call's value unchanged.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.model.JwsResult;

import rx.functions.Func1;

final class JwsResultExtractor implements Func1 {
    private static final JwsResultExtractor INSTANCE = new JwsResultExtractor();

    private JwsResultExtractor() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object item) {
        return AccountSetup.extractResult((JwsResult) item);
    }
}
