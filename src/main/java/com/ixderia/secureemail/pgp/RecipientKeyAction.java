/*
 * Rx onNext handler: hands each emitted recipient to the sender's resolveRecipientKeys, which
 * applies its key or opens a chooser.
 */
package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.model.JwsRecipientInfo;

import rx.functions.Action1;

final class RecipientKeyAction implements Action1 {
    private final PgpMessageSender sender;

    private RecipientKeyAction(PgpMessageSender sender) {
        this.sender = sender;
    }

    public static Action1 create(PgpMessageSender sender) {
        return new RecipientKeyAction(sender);
    }

    @Override
    public void call(Object obj) {
        sender.resolveRecipientKeys((JwsRecipientInfo) obj);
    }
}
