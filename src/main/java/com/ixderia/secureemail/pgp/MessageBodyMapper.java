/*
 * Stateless singleton Rx mapping step: casts each item to a message, passes it to
 * KeyManager.resolveRecipientKeys and emits whatever that returns.
 */
package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.pgp.keys.KeyManager;

import rx.functions.Func1;

final class MessageBodyMapper implements Func1 {
    private static final MessageBodyMapper instance = new MessageBodyMapper();

    private MessageBodyMapper() {
    }

    public static Func1 getInstance() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return KeyManager.resolveRecipientKeys((JwsMessageInfo) obj);
    }
}
