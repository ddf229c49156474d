/*
 * Asks for the passphrase that decrypts the message with the captured id. On success it runs a
 * DecryptMessageTask for the current account, which reports to mDecryptListener. If the passphrase
 * fails or is cancelled, the activity closes.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.pgp.keys.DecryptMessageTask;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;

class SEMessageComposeHTML$8 implements PassphraseCallback {
    final /* synthetic */ SEMessageComposeHTML this$0;
    final /* synthetic */ String val$messageId;

    SEMessageComposeHTML$8(SEMessageComposeHTML sEMessageComposeHTML, String str) {
        this.this$0 = sEMessageComposeHTML;
        this.val$messageId = str;
    }

    @Override
    public void onSuccess(String passphrase) {
        new DecryptMessageTask(this.this$0, this.val$messageId, passphrase, this.this$0.getAccount(), this.this$0.mDecryptListener).execute(new Void[0]);
    }

    @Override
    public void onFail(String error) {
        this.this$0.finish();
    }

    @Override
    public void onCancel() {
        this.this$0.finish();
    }
}
