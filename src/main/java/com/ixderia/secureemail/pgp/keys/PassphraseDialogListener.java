/*
 * Passes the passphrase dialog's button clicks back to the PassphraseRequester that opened it. It
 * reads the requester's package-visible fields to reach its callback, account and account id.
 */
package com.ixderia.secureemail.pgp.keys;

import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;

class PassphraseDialogListener implements PassphraseRequestListener
{
    final PassphraseRequester requester;

    PassphraseDialogListener(PassphraseRequester requester)
    {
        this.requester = requester;
    }


    @Override
    public void onPositiveClick(String passphrase, int passwordCacheTimeout)
    {
        // A missing callback only skips the notification; the passphrase is still cached below.
        if (requester.callback != null)
        {
            requester.callback.onSuccess(passphrase);
        }
        // store the pass phrase in the cache
        requester.account.setPassphraseToCache(passphrase, requester.accountId, passwordCacheTimeout);

    }

    @Override
    public void onNegativeClick()
    {
        if (requester.callback != null)
        {
            requester.callback.onCancel();
        }
    }
}
