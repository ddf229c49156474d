package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.util.RecipientUtils;

/**
 * Callback for user's choice when some recipient keys are missing.
 */
class ExpiredKeyDialogListener implements AlertDialogClickListener {
    final PgpMessageSender sender;

    /**
     * @param sender outer object
     */
    ExpiredKeyDialogListener(PgpMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void onPositiveClick() {
        // Sends unencrypted to all recipients, including those that have keys.
        sender.sendUnencrypted();
    }

    /**
     * Remove recipients without keys.
     */
    @Override
    public void onNeutralClick() {
        // Unkeyed recipients are dropped before the trust check, so the encrypted send covers only
        // recipients with keys.
        RecipientUtils.removeUnkeyedMessageRecipients(sender.message);
        sender.checkTrustWarnings();
    }

    /**
     * Save copy.
     */
    @Override
    public void onNegativeClick() {
        sender.saveCopy();
    }

    /**
     * Save copy.
     */
    @Override
    public void onCancel() {
        sender.saveCopy();
    }
}
