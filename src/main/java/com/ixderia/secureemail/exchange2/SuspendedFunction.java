/*
 * Maps an ExchangeActive to the negation of its email flag, so email true means not suspended. It
 * is a stateless singleton chained after ActiveStatusFunction in the monitor's Optional.
 */
package com.ixderia.secureemail.exchange2;

import com.ixderia.billing.rest.dto.response.ExchangeActive;

import java8.util.function.Function;

@SuppressWarnings("unchecked")
final class SuspendedFunction implements Function {
    private final static SuspendedFunction INSTANCE = new SuspendedFunction();

    private SuspendedFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object exchangeActive) {
        return !((ExchangeActive)exchangeActive).email;
    }
}
