package com.ixderia.secureemail.account;

import com.ixderia.secureemail.pgp.keys.KeyManager;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Decrypts the decryptor's body with its passphrase; the plain text is the single value.
 */
final class BodyDecryptionTask implements Single.OnSubscribe<String> {
    private final AttachmentDecryptor decryptor;

    BodyDecryptionTask(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    @Override
    public void call(SingleSubscriber<? super String> subscriber) {
        try {
            subscriber.onSuccess(KeyManager.decryptString2(decryptor.body, decryptor.passphrase));
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
