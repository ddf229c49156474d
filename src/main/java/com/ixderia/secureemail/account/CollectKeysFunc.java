/*
 * Adapts KeyImporter.collectKeys to an Rx Func1, so the flatMap in startImport turns each prepared
 * source file into a stream of key entries. The private constructor leaves create as the only way
 * to build one.
 */
package com.ixderia.secureemail.account;

import java.io.File;

import com.ixderia.secureemail.data.ConversationGroup;

import rx.Observable;
import rx.functions.Func1;

final class CollectKeysFunc implements Func1<File, Observable<ConversationGroup>> {

    private final KeyImporter importer;

    private CollectKeysFunc(KeyImporter importer) {
        this.importer = importer;
    }

    public static Func1<File, Observable<ConversationGroup>> create(KeyImporter keyImporter) {
        return new CollectKeysFunc(keyImporter);
    }

    @Override
    public Observable<ConversationGroup> call(File file) {
        return importer.collectKeys(file);
    }
}
