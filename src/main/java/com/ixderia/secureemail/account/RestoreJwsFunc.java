/*
 * Rx flatMap step in createAccounts that turns each entry passing NeedsRestoreFilter into
 * KeyImporter.fetchJwsResult. That method verifies the entry's sortKey and server through
 * AccountSetup.verify, and the resulting (JwsResult, entry) pairs feed RestoreAccountFunc.
 */
package com.ixderia.secureemail.account;

import android.util.Pair;

import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.model.JwsResult;

import rx.Observable;
import rx.functions.Func1;

final class RestoreJwsFunc implements Func1<ConversationGroup, Observable<Pair<JwsResult, ConversationGroup>>> {

    private final KeyImporter importer;

    private RestoreJwsFunc(KeyImporter importer) {
        this.importer = importer;
    }

    public static Func1<ConversationGroup, Observable<Pair<JwsResult, ConversationGroup>>> create(KeyImporter keyImporter) {
        return new RestoreJwsFunc(keyImporter);
    }

    @Override
    public Observable<Pair<JwsResult, ConversationGroup>> call(ConversationGroup conversationGroup) {
        return importer.fetchJwsResult(conversationGroup);
    }
}
