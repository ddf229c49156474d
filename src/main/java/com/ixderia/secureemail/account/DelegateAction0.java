/*
 * An Action0 that, when run, tells the given decryptor its attachments are decrypted; instances
 * come only from create, as the constructor is private.
 */
package com.ixderia.secureemail.account;

import rx.functions.Action0;

final class DelegateAction0 implements Action0 {
    private final AttachmentDecryptor decryptor;

    private DelegateAction0(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    public static Action0 create(AttachmentDecryptor decryptor) {
        return new DelegateAction0(decryptor);
    }

    @Override
    public void call() {
        decryptor.notifyAttachmentsDecrypted();
    }
}
