/*
 * Func0 bound to one KeyImporter that returns the importer's copyImportToTemp result each time it
 * is called.
 */
package com.ixderia.secureemail.account;

import rx.functions.Func0;

final class SetupStateLoader implements Func0 {
    private final KeyImporter setup;

    private SetupStateLoader(KeyImporter setup) {
        this.setup = setup;
    }

    public static Func0 create(KeyImporter setup) {
        return new SetupStateLoader(setup);
    }

    @Override
    public Object call() {
        return setup.copyImportToTemp();
    }
}
