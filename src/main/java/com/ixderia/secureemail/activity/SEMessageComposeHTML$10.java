/*
 * Supplies the passphrase that is needed to save a draft. On success it saves the JwsBody captured
 * at construction and then calls onMessageComposed. Failure and cancel do nothing, so neither step
 * runs.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.model.JwsBody;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;

class SEMessageComposeHTML$10 implements PassphraseCallback {
    final /* synthetic */ SEMessageComposeHTML this$0;
    final /* synthetic */ JwsBody val$jwsBody;

    SEMessageComposeHTML$10(SEMessageComposeHTML sEMessageComposeHTML, JwsBody jwsBody) {
        this.this$0 = sEMessageComposeHTML;
        this.val$jwsBody = jwsBody;
    }

    @Override
    public void onSuccess(String passphrase) {
        this.this$0.saveDraft(passphrase, this.val$jwsBody);
        this.this$0.onMessageComposed();
    }

    @Override
    public void onFail(String error) {
    }

    @Override
    public void onCancel() {
    }
}
