/*
 * Func1 that captures a JwsResult and an Android Context when created. For each Boolean item it
 * returns AccountSetup.handleVerification called with the captured result, the context and that
 * item.
 */
package com.ixderia.secureemail.account;

import android.content.Context;

import com.ixderia.secureemail.model.JwsResult;

import rx.functions.Func1;

final class JwsSignupMapper implements Func1 {
    private final JwsResult result;
    private final Context context;

    private JwsSignupMapper(JwsResult result, Context context) {
        this.result = result;
        this.context = context;
    }

    public static Func1 create(JwsResult result, Context context) {
        return new JwsSignupMapper(result, context);
    }

    @Override
    public Object call(Object item) {
        return AccountSetup.handleVerification(result, context, (Boolean) item);
    }
}
