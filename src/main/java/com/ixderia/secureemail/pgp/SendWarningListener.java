/*
 * Handles the expired or untrusted key warning. Confirming sends the message encrypted with its
 * key. Declining or cancelling saves an unencrypted draft. The neutral button does nothing.
 */
package com.ixderia.secureemail.pgp;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

class SendWarningListener implements AlertDialogClickListener {
    final PgpMessageSender sender;

    SendWarningListener(PgpMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void onPositiveClick() {
        sender.sendMessage();
    }

    @Override
    public void onNeutralClick() {
        // no-op
    }

    @Override
    public void onNegativeClick() {
        sender.saveCopy();
    }

    @Override
    public void onCancel() {
        sender.saveCopy();
    }
}
