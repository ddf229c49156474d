/*
 * Shared do-nothing onNext handler. createAccounts passes it because restored entries are changed
 * in place, so only the error and completion callbacks carry results.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.functions.Action1;

final class NoOpKeyAction implements Action1<ConversationGroup> {

    private static final NoOpKeyAction INSTANCE = new NoOpKeyAction();

    private NoOpKeyAction() {
    }

    public static Action1<ConversationGroup> get() {
        return INSTANCE;
    }

    @Override
    public void call(ConversationGroup key) {
    }
}
