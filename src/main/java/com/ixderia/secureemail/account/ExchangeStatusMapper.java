/*
 * Singleton Func1 that turns a fetched ExchangeStatus into the Boolean used by AccountVerifier.
 * The result is true when the message is null, empty or lacks the rejected-credentials phrase.
 */
package com.ixderia.secureemail.account;

import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.ixderia.secureemail.util.StringUtils;

import rx.functions.Func1;

final class ExchangeStatusMapper implements Func1 {
    private static final ExchangeStatusMapper INSTANCE = new ExchangeStatusMapper();

    private ExchangeStatusMapper() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object item) {
        ExchangeStatus status = (ExchangeStatus) item;
        // false only when the server reports rejected credentials
        return StringUtils.isNullOrEmpty(status.message) || !status.message.contains("Username or password incorrect");
    }
}
