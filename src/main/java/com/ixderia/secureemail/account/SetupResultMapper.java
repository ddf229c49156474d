/*
 * Func1 bound to one KeyImporter that casts each item to ConversationGroup and returns the
 * importer's restoreKey result for it; other item types fail the cast.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.functions.Func1;

final class SetupResultMapper implements Func1 {
    private final KeyImporter setup;

    private SetupResultMapper(KeyImporter setup) {
        this.setup = setup;
    }

    public static Func1 create(KeyImporter setup) {
        return new SetupResultMapper(setup);
    }

    @Override
    public Object call(Object item) {
        return setup.restoreKey((ConversationGroup) item);
    }
}
