/*
 * Decides how to send the prepared mMessage once connectivity is known.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.NetworkUtils;

class SEMessageComposeHTML$6 implements NetworkUtils.InternetCheckListener {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$6(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onInternetAvailable() {
        // When online, the state is cleared to null before sending, so the message is not marked
        // as cached.
        this.this$0.mMessage.state = null;
        this.this$0.sendExchangeMessage(this.this$0.mMessage);
    }

    @Override
    public void onInternetUnavailable() {
        // When offline, the message is marked CACHED. It is sent right away if encryption is
        // unchecked or if cached keys are allowed by the application setting. Otherwise a yes/no
        // dialog asks first, and only its positive choice is wired up.
        this.this$0.mMessage.state = SystemFolders.MessageState.CACHED.name();
        if (!this.this$0.mEncryptCheckbox.isChecked() || SecureEmailApplication.getUseCachedKeys()) {
            this.this$0.sendExchangeMessage(this.this$0.mMessage);
            return;
        }
        NewAlertDialog ynDialog = YesNoDialog.newInstance(R.string.cached_keys, R.string.send_unencrypted_message).onPositiveClick(SEMessageComposeHTML$6$$Lambda$1.lambdaFactory$(this));
        this.this$0.showDialog(ynDialog, ynDialog.getClass().getSimpleName());
    }

    /**
     * Clears needToEncrypt on the shared message before sending, so the same mMessage goes out
     * without encryption.
     */
    void sendUnencryptedMessage() {
        this.this$0.mMessage.needToEncrypt = false;
        this.this$0.sendExchangeMessage(this.this$0.mMessage);
    }
}
