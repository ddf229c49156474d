package com.ixderia.secureemail.account;

import rx.SingleSubscriber;

/**
 * Keeps the decrypted body in the decryptor, reports it and goes on with the attachments; an error
 * goes to the decryptor's handler.
 */
final class BodyDecryptionSubscriber extends SingleSubscriber<String> {
    private final AttachmentDecryptor decryptor;

    BodyDecryptionSubscriber(AttachmentDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    @Override
    public void onSuccess(String body) {
        decryptor.body = body;
        decryptor.listener.onBodyDecrypted(body);
        decryptor.processAttachments();
    }

    @Override
    public void onError(Throwable error) {
        decryptor.handleError(error);
    }
}
