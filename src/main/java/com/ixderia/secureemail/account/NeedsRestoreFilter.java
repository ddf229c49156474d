/*
 * Rx filter for createAccounts that passes each entry to KeyImporter.needsRestore. It lets through
 * only entries that have a sortKey and are neither PRESENT nor RESTORED.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.functions.Func1;

final class NeedsRestoreFilter implements Func1<ConversationGroup, Boolean> {

    private final KeyImporter importer;

    private NeedsRestoreFilter(KeyImporter importer) {
        this.importer = importer;
    }

    public static Func1<ConversationGroup, Boolean> create(KeyImporter keyImporter) {
        return new NeedsRestoreFilter(keyImporter);
    }

    @Override
    public Boolean call(ConversationGroup group) {
        return importer.needsRestore(group);
    }
}
