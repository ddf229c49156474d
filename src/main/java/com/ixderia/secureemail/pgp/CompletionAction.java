/*
 * Rx completion handler: tells the sender its recipient stream finished, letting sending continue
 * once no key choice is pending.
 */
package com.ixderia.secureemail.pgp;

import rx.functions.Action0;

final class CompletionAction implements Action0 {
    private final PgpMessageSender sender;

    private CompletionAction(PgpMessageSender sender) {
        this.sender = sender;
    }

    public static Action0 create(PgpMessageSender sender) {
        return new CompletionAction(sender);
    }

    @Override
    public void call() {
        sender.markKeysLoaded();
    }
}
