/*
 * Adapts AttachmentDecryptor.handleError to an RxJava Action1 for doOnError. The error is passed
 * through as a Throwable, so logging and the listener call both stay in the decryptor.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action1;

final class ErrorHandlerFunc implements Action1 {

    private final AttachmentDecryptor decryptor;

    private ErrorHandlerFunc(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    public static Action1 create(AttachmentDecryptor decryptor) {
        return new ErrorHandlerFunc(decryptor);
    }

    @Override
    public void call(Object o) {
        decryptor.handleError((Throwable) o);
    }
}
