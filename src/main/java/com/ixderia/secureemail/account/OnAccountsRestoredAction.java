/*
 * Completion callback for createAccounts. It calls KeyImporter.onAccountsRestored once the restore
 * stream finishes, which either returns to SelectAccounts or moves on to PickKeys.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action0;

final class OnAccountsRestoredAction implements Action0 {

    private final KeyImporter importer;

    private OnAccountsRestoredAction(KeyImporter importer) {
        this.importer = importer;
    }

    public static Action0 create(KeyImporter keyImporter) {
        return new OnAccountsRestoredAction(keyImporter);
    }

    @Override
    public void call() {
        importer.onAccountsRestored();
    }
}
