/*
 * Stateless singleton Func1 that casts each item to ConversationGroup and returns whatever
 * KeyImporter.isSelectedForRestore gives for it; other item types fail the cast.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.functions.Func1;

final class ExchangeResultStatusMapper implements Func1 {
    private static final ExchangeResultStatusMapper INSTANCE = new ExchangeResultStatusMapper();

    private ExchangeResultStatusMapper() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object item) {
        return KeyImporter.isSelectedForRestore((ConversationGroup) item);
    }
}
