/*
 * Stateless singleton Rx flatMap step: turns a message into one stream of the values of its to, cc
 * and bcc maps. A recipient present in two maps is emitted twice.
 */
package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.model.JwsMessageInfo;

import rx.Observable;
import rx.functions.Func1;

final class RecipientsFlattenFunc implements Func1 {
    private static final RecipientsFlattenFunc instance = new RecipientsFlattenFunc();

    private RecipientsFlattenFunc() {
    }

    public static Func1 getInstance() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        JwsMessageInfo message = (JwsMessageInfo) obj;
        return Observable.from(message.to.values()).mergeWith(Observable.from(message.cc.values())).mergeWith(Observable.from(message.bcc.values()));
    }
}
