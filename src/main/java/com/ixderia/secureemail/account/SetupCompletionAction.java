/*
 * Action0 bound to one KeyImporter that calls its onKeysCollected when invoked, so an Rx
 * completion callback reaches that importer.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action0;

final class SetupCompletionAction implements Action0 {
    private final KeyImporter setup;

    private SetupCompletionAction(KeyImporter setup) {
        this.setup = setup;
    }

    public static Action0 create(KeyImporter setup) {
        return new SetupCompletionAction(setup);
    }

    @Override
    public void call() {
        setup.onKeysCollected();
    }
}
