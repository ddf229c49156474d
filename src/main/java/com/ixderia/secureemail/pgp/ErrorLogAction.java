package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.util.AppLogger;

import rx.functions.Action1;

final class ErrorLogAction implements Action1 {
    private static final ErrorLogAction instance = new ErrorLogAction();

    private ErrorLogAction() {
    }

    public static Action1 getInstance() {
        return instance;
    }

    @Override
    public void call(Object error) {
        // Errors are only logged. markKeysLoaded is then never called, so sending does not
        // continue.
        AppLogger.logError((Exception) error);
    }
}
