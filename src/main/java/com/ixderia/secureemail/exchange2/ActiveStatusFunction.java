/*
 * Maps an ExchangeStatus to its active field as a shared stateless singleton.
 * ExchangeStatusMonitor chains it before SuspendedFunction inside an Optional.
 */
package com.ixderia.secureemail.exchange2;

import com.ixderia.billing.rest.dto.response.ExchangeStatus;

import java8.util.function.Function;

@SuppressWarnings("unchecked")
final class ActiveStatusFunction implements Function {
    private final static ActiveStatusFunction INSTANCE = new ActiveStatusFunction();

    private ActiveStatusFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object status) {
        return ((ExchangeStatus)status).active;
    }
}
