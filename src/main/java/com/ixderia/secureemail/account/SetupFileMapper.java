/*
 * Func1 bound to one KeyImporter that casts each item to File and returns the importer's
 * toKeyEntry for it.
 */
package com.ixderia.secureemail.account;

import java.io.File;

import rx.functions.Func1;

final class SetupFileMapper implements Func1 {
    private final KeyImporter setup;

    private SetupFileMapper(KeyImporter setup) {
        this.setup = setup;
    }

    public static Func1 create(KeyImporter setup) {
        return new SetupFileMapper(setup);
    }

    @Override
    public Object call(Object arg) {
        return setup.toKeyEntry((File) arg);
    }
}
