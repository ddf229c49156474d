/*
 * Action1 bound to one KeyImporter that casts each received object to Throwable and passes it to
 * that importer's onImportError.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action1;

final class SetupErrorConsumer implements Action1 {
    private final KeyImporter setup;

    private SetupErrorConsumer(KeyImporter setup) {
        this.setup = setup;
    }

    public static Action1 create(KeyImporter setup) {
        return new SetupErrorConsumer(setup);
    }

    @Override
    public void call(Object throwable) {
        setup.onImportError((Throwable) throwable);
    }
}
