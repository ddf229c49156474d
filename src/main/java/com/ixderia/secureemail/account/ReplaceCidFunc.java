/*
 * Adapts AttachmentDecryptor.replaceCidLinks to an RxJava Func1. It casts each decrypted item to
 * String[] paths and emits the body after those paths have been substituted.
 */
package com.ixderia.secureemail.account;

import rx.functions.Func1;

final class ReplaceCidFunc implements Func1 {

    private final AttachmentDecryptor decryptor;

    private ReplaceCidFunc(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    public static Func1 create(AttachmentDecryptor decryptor) {
        return new ReplaceCidFunc(decryptor);
    }

    @Override
    public Object call(Object o) {
        return decryptor.replaceCidLinks((String[]) o);
    }
}
