/*
 * Action1 bound to one KeyImporter that casts each item to ConversationGroup and passes it to the
 * importer's addKey; any other item type throws ClassCastException.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.functions.Action1;

final class SetupResultConsumer implements Action1 {
    private final KeyImporter setup;

    private SetupResultConsumer(KeyImporter setup) {
        this.setup = setup;
    }

    public static Action1 create(KeyImporter setup) {
        return new SetupResultConsumer(setup);
    }

    @Override
    public void call(Object item) {
        setup.addKey((ConversationGroup) item);
    }
}
