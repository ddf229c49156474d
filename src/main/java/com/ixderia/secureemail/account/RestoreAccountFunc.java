/*
 * Rx map step in createAccounts that hands each (JwsResult, entry) pair to
 * KeyImporter.restoreAccount. That method either creates the account and marks the entry RESTORED,
 * or stores the error and marks it RESTORE_ERROR; the entry itself is emitted.
 */
package com.ixderia.secureemail.account;

import android.util.Pair;

import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.model.JwsResult;

import rx.functions.Func1;

final class RestoreAccountFunc implements Func1<Pair<JwsResult, ConversationGroup>, ConversationGroup> {

    private final KeyImporter importer;

    private RestoreAccountFunc(KeyImporter importer) {
        this.importer = importer;
    }

    public static Func1<Pair<JwsResult, ConversationGroup>, ConversationGroup> create(KeyImporter keyImporter) {
        return new RestoreAccountFunc(keyImporter);
    }

    @Override
    public ConversationGroup call(Pair<JwsResult, ConversationGroup> resultConversationGroupPair) {
        return importer.restoreAccount(resultConversationGroupPair);
    }
}
