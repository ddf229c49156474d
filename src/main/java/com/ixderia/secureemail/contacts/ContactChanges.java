/*
 * Turns contact-provider change notifications into an RxJava Observable. Each subscription builds
 * its own ChangeObserver, registers it on the contacts authority URI including descendant URIs,
 * and lets it push a ContactChangeEvent into the emitter. Cancelling the subscription unregisters
 * that observer. LATEST backpressure keeps only the newest undelivered event when the subscriber
 * falls behind.
 */
package com.ixderia.secureemail.contacts;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import rx.AsyncEmitter;
import rx.Observable;
import rx.functions.Action1;

public final class ContactChanges {

    public static Observable<ContactChangeEvent> observeContacts(final Context context) {

        return Observable.fromEmitter(
                new Action1<AsyncEmitter<ContactChangeEvent>>() {
                    @Override
                    public void call(AsyncEmitter<ContactChangeEvent> emitter) {
                        final ChangeObserver observer = new ChangeObserver(null,  emitter);
                        context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);

                        emitter.setCancellation(new AsyncEmitter.Cancellable() {
                            @Override
                            public void cancel() throws Exception {
                                // Unregisters the same observer instance registered above; without
                                // this the resolver would keep notifying after the subscription
                                // ends.
                                context.getContentResolver().unregisterContentObserver(observer);
                            }
                        });
                    }

                }, AsyncEmitter.BackpressureMode.LATEST);
    }


    public static class ContactChangeEvent {
        final Uri uri;
        final boolean selfChange;

        ContactChangeEvent(boolean selfChange, Uri uri) {
            this.uri = uri;
            this.selfChange = selfChange;
        }

    }
}
