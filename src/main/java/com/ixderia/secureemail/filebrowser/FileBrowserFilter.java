/*
 * Adapts File.list's filter callback to FileBrowserActivity.acceptEntry. It holds the storage
 * directory arrays that refreshEntries gathers once per listing, so they are not recomputed for
 * each entry.
 */
package com.ixderia.secureemail.filebrowser;

import java.io.File;
import java.io.FilenameFilter;

final class FileBrowserFilter implements FilenameFilter {

    private final FileBrowserActivity activity;
    private final String[] storageRoots;
    private final String[] secondaryStorage;

    private FileBrowserFilter(FileBrowserActivity activity, String[] storageRoots, String[] secondaryStorage) {
        this.activity = activity;
        this.storageRoots = storageRoots;
        this.secondaryStorage = secondaryStorage;
    }

    public static FilenameFilter create(FileBrowserActivity activity, String[] storageRoots, String[] secondaryStorage) {
        return new FileBrowserFilter(activity, storageRoots, secondaryStorage);
    }

    @Override
    public boolean accept(File dir, String entry) {
        // Passes the arrays through unchanged; the secondary array may be null.
        return activity.acceptEntry(storageRoots, secondaryStorage, dir, entry);
    }
}
