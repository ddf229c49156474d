/*
 * Subscriber callback bound to one ExchangeStatusMonitor. It casts each emitted item to
 * ExchangeStatus and hands it to the owner's applyStatus; each start() creates a new instance.
 */
package com.ixderia.secureemail.exchange2;

import com.ixderia.billing.rest.dto.response.ExchangeStatus;

import rx.functions.Action1;

final class StatusApplyAction implements Action1 {
    private final ExchangeStatusMonitor owner;

    private StatusApplyAction(ExchangeStatusMonitor owner) {
        this.owner = owner;
    }

    public static Action1 create(ExchangeStatusMonitor owner) {
        return new StatusApplyAction(owner);
    }

    @Override
    public void call(Object status) {
        owner.applyStatus((ExchangeStatus)status);
    }
}
