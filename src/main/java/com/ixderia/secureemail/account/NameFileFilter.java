/*
 * FilenameFilter that delegates each accept decision to KeyImporter.isAccountBackupFile with the
 * stored name, the folder and the candidate name.
 */
package com.ixderia.secureemail.account;

import java.io.File;
import java.io.FilenameFilter;

final class NameFileFilter implements FilenameFilter {
    private final String name;

    private NameFileFilter(String name) {
        this.name = name;
    }

    public static FilenameFilter create(String name) {
        return new NameFileFilter(name);
    }

    @Override
    public boolean accept(File folder, String name) {
        // The parameter shadows the field, so this.name is required to pass the stored name.
        return KeyImporter.isAccountBackupFile(this.name, folder, name);
    }
}
