/*
 * Callable run by Observable.fromCallable to start the recipient pipeline: it has the sender
 * uncache its message, then emits that message.
 */
package com.ixderia.secureemail.pgp;

import java.util.concurrent.Callable;

final class MessageLoadCallable implements Callable {
    private final PgpMessageSender sender;

    private MessageLoadCallable(PgpMessageSender sender) {
        this.sender = sender;
    }

    public static Callable create(PgpMessageSender sender) {
        return new MessageLoadCallable(sender);
    }

    @Override
    public Object call() throws Exception {
        return sender.uncacheMessage();
    }
}
