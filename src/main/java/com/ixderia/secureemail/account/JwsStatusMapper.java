/*
 * Func1 that captures one JwsResult when created. It maps each ExchangeStatus item to
 * AccountSetup.handleStatus of that result and the status, and returns that call's value.
 */
package com.ixderia.secureemail.account;

import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.ixderia.secureemail.model.JwsResult;

import rx.functions.Func1;

final class JwsStatusMapper implements Func1 {
    private final JwsResult result;

    private JwsStatusMapper(JwsResult result) {
        this.result = result;
    }

    public static Func1 create(JwsResult result) {
        return new JwsStatusMapper(result);
    }

    @Override
    public Object call(Object item) {
        return AccountSetup.handleStatus(result, (ExchangeStatus) item);
    }
}
