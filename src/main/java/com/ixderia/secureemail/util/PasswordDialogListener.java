/*
 * Bridges the lock password dialog to a PasswordGate's callback: a confirmed passphrase is checked
 * with verifyPassword, then routed to onSuccess or onFail, and a cancel goes to onCancel.
 */
package com.ixderia.secureemail.util;

import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;

class PasswordDialogListener implements PassphraseRequestListener
{
    final PasswordGate owner;

    PasswordDialogListener(PasswordGate owner)
    {
        this.owner = owner;
    }

    @Override
    public void onPositiveClick(String passphrase, int tag)
    {
        if(PasswordGate.verifyPassword(passphrase))
        {
            if(owner.callback != null)
                owner.callback.onSuccess(passphrase);
            // Applied only after a correct password, and after the success callback has run.
            AppSettings.applyLockOption(tag);
        }
        else
        {
            if(owner.callback != null)
                owner.callback.onFail(passphrase);
        }
    }

    @Override
    public void onNegativeClick()
    {
        owner.callback.onCancel();
    }
}
