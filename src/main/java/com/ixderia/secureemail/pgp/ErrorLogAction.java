package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.util.AppLogger;

import rx.functions.Action1;

final class ErrorLogAction implements Action1 {
    private final PgpMessageSender sender;

    private ErrorLogAction(PgpMessageSender sender) {
        this.sender = sender;
    }

    public static Action1 create(PgpMessageSender sender) {
        return new ErrorLogAction(sender);
    }

    @Override
    public void call(Object error) {
        // The error ends the stream as completion would: recipients whose keys did not load count
        // as unkeyed, so the user is asked about them.
        AppLogger.logError((Exception) error);
        sender.markKeysLoaded();
    }
}
