/*
 * Error callback that does nothing with what it receives. The monitor passes it to subscribe, so
 * errors that reach the subscriber are dropped.
 */
package com.ixderia.secureemail.exchange2;

import rx.functions.Action1;

final class ErrorIgnoreAction implements Action1 {
    private final static ErrorIgnoreAction INSTANCE = new ErrorIgnoreAction();

    private ErrorIgnoreAction() {
    }

    public static Action1 getInstance() {
        return INSTANCE;
    }

    @Override
    public void call(Object ignored) {
    }
}
