/*
 * Func0 that binds a KeyImporter and a File when created. Each call returns the value of
 * importKeysFromGnuPg on that importer for that file.
 */
package com.ixderia.secureemail.account;

import java.io.File;

import rx.functions.Func0;

final class SetupFileLoader implements Func0 {
    private final KeyImporter setup;
    private final File file;

    private SetupFileLoader(KeyImporter setup, File file) {
        this.setup = setup;
        this.file = file;
    }

    public static Func0 create(KeyImporter setup, File file) {
        return new SetupFileLoader(setup, file);
    }

    @Override
    public Object call() {
        return setup.importKeysFromGnuPg(file);
    }
}
