/*
 * FilenameFilter that stores a prefix when created and delegates each accept decision to
 * KeyImporter.nameContains with that prefix, the folder and the candidate file name.
 */
package com.ixderia.secureemail.account;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFileFilter implements FilenameFilter {
    private final String prefix;

    private PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    public static FilenameFilter create(String prefix) {
        return new PrefixFileFilter(prefix);
    }

    @Override
    public boolean accept(File folder, String name) {
        return KeyImporter.nameContains(prefix, folder, name);
    }
}
