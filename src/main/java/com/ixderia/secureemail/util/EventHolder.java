/*
 * Broadcaster passes each emitted event to the observers subscribed at that moment. The serialized
 * wrapper lets emit run from several threads, and earlier events are not replayed.
 */
package com.ixderia.secureemail.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class EventHolder {
    public static class Broadcaster<T> {

        private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.create());

        public void emit(T event) {
            subject.onNext(event);
        }

        public Observable<T> asObservable() {
            return subject;
        }
    }
}
