package com.ixderia.secureemail.contacts;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import rx.AsyncEmitter;

/**
 * Passes every change straight to the emitter as a ContactChangeEvent. Nothing is filtered or
 * merged here.
 */
final class ChangeObserver extends ContentObserver {
    final AsyncEmitter emitter;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    ChangeObserver(Handler handler, AsyncEmitter emitter) {
        super(handler);
        this.emitter = emitter;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        emitter.onNext(new ContactChanges.ContactChangeEvent(selfChange, uri));
    }
}
