package com.ixderia.secureemail.account;

import com.ixderia.secureemail.util.AppLogger;

import rx.functions.Action1;

/**
 * Errors in the restore chain are only logged. After an error the completion action does not run,
 * so the wizard step stays unchanged.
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
        AppLogger.logError((Exception) throwable);
    }
}
