/*
 * Func1 that binds one ConversationGroup when created. For each JwsResult item it returns
 * KeyImporter.toResultPair of that group and the item; a non-JwsResult item fails the cast.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.model.JwsResult;

import rx.functions.Func1;

final class JwsResultHandler implements Func1 {
    private final ConversationGroup handler;

    private JwsResultHandler(ConversationGroup handler) {
        this.handler = handler;
    }

    public static Func1 create(ConversationGroup handler) {
        return new JwsResultHandler(handler);
    }

    @Override
    public Object call(Object item) {
        return KeyImporter.toResultPair(handler, (JwsResult) item);
    }
}
