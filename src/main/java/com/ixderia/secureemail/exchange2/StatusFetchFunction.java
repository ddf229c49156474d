/*
 * flatMap function bound to one ExchangeStatusMonitor. It casts each interval tick to Long and
 * returns the owner's fetchStatus Observable, whose items are merged into the stream.
 */
package com.ixderia.secureemail.exchange2;

import rx.functions.Func1;

final class StatusFetchFunction implements Func1 {
    private final ExchangeStatusMonitor owner;

    private StatusFetchFunction(ExchangeStatusMonitor owner) {
        this.owner = owner;
    }

    public static Func1 create(ExchangeStatusMonitor owner) {
        return new StatusFetchFunction(owner);
    }

    @Override
    public Object call(Object time) {
        return owner.fetchStatus((Long)time);
    }
}
