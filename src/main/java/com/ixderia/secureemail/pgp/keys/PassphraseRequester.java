/*
 * Gets an account's passphrase from the account's cache or, failing that, from a password dialog.
 * Either way the result goes to the same PassphraseCallback. The fields are package-visible so
 * that PassphraseDialogListener can reach the callback, account and id once the user clicks.
 */
package com.ixderia.secureemail.pgp.keys;

import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.PasswordMasterpassDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.StringUtils;

public class PassphraseRequester
{
    BaseActivity activity;
    PassphraseCallback callback;
    Account account;
    long accountId;

    public PassphraseRequester(BaseActivity activity, Account account, long accountId, PassphraseCallback callback)
    {
        this.activity = activity;
        this.account = account;
        this.accountId = accountId;
        this.callback = callback;
    }

    /**
     * On a cache hit, onSuccess runs at once on the calling thread. On a miss, this returns
     * immediately and the callback fires later from the dialog listener. A null or empty cached
     * value counts as a miss.
     */
    public void requestPassphrase()
    {
        String cachedPassphrase = account.getPassphraseFromCache(accountId);
        if (StringUtils.isNullOrEmpty(cachedPassphrase))
        {
            showPasswordDialog();
        }
        else
        {
            callback.onSuccess(cachedPassphrase);
        }

    }


    private void showPasswordDialog()
    {
        PasswordMasterpassDialog dialog = PasswordMasterpassDialog.getInstance(account, accountId, new PassphraseDialogListener(this));
        // The dialog is shown under the REQUEST_PASSWORD type name as its tag.
        activity.showDialog(dialog, DialogType.REQUEST_PASSWORD.name());
    }

}
