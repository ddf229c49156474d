/*
 * Receives the decryption result, stores it as mMessage, and fills the compose form from it.
 * Otherwise it reports the error and closes the activity.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.pgp.keys.DecryptCallback;

class SEMessageComposeHTML$9 implements DecryptCallback {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$9(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onDoneDecrypt(JwsMessageInfo message, String errorMessage) {
        this.this$0.mMessage = message;
        // A plain body that still carries the PGP armor header is replaced in both bodies by the
        // placeholder string, so the ciphertext itself never reaches the form.
        if (message.bodyPlain != null && message.bodyPlain.contains("-----BEGIN PGP MESSAGE-----")) {
            message.bodyHtml = this.this$0.getString(R.string.encrypted_message_placeholder);
            message.bodyPlain = message.bodyHtml;
        }
        // Both bodies are null only when decryption produced nothing usable. In that case a toast
        // shows the error and the activity closes.
        if (message.bodyPlain == null && message.bodyHtml == null) {
            this.this$0.showToast("Decryption error" + '\n' + errorMessage);
            this.this$0.finish();
            return;
        }
        this.this$0.fillMessageData(message);
    }
}
