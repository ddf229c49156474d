/*
 * Adapts AttachmentDecryptor.decryptAttachment to an RxJava Func1 for the flatMap chain. It takes
 * a JwsAttachmentInfo item and returns the stream of decrypted file paths, which the next step
 * casts to String[].
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.model.JwsAttachmentInfo;

import rx.functions.Func1;

final class DecryptAttachmentFunc implements Func1 {

    private final AttachmentDecryptor decryptor;

    private DecryptAttachmentFunc(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    public static Func1 create(AttachmentDecryptor decryptor) {
        return new DecryptAttachmentFunc(decryptor);
    }

    @Override
    public Object call(Object o) {
        return decryptor.decryptAttachment((JwsAttachmentInfo) o);
    }
}
