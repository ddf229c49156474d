package com.ixderia.secureemail.account;

import com.ixderia.secureemail.util.AppLogger;

import rx.functions.Action1;

/**
 * Only logs the error. A Throwable that is not an Exception is logged wrapped in one.
 */
final class LogExceptionAction implements Action1<Throwable> {

    private static final LogExceptionAction INSTANCE = new LogExceptionAction();

    private LogExceptionAction() {
    }

    public static Action1<Throwable> get() {
        return INSTANCE;
    }

    @Override
    public void call(Throwable throwable) {
        AppLogger.logError(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
    }
}
