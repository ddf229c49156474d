/*
 * Supplies the passphrase for an encrypted send. On success it passes mMessage to onSendEncrypted,
 * reading the field at callback time rather than when the callback was created. Failure and cancel
 * do nothing.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.pgp.keys.PassphraseCallback;

class SEMessageComposeHTML$7 implements PassphraseCallback {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$7(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onSuccess(String passphrase) {
        this.this$0.onSendEncrypted(this.this$0.mMessage, passphrase);
    }

    @Override
    public void onFail(String error) {
    }

    @Override
    public void onCancel() {
    }
}
