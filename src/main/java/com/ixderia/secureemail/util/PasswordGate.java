/*
 * Shows a non-cancelable lock password dialog on the given activity and checks entered passwords
 * against the stored one, counting failures. The dialog's PasswordDialogListener reads this
 * object's package-private callback and calls the static verifyPassword, so results reach the
 * caller only through that callback.
 */
package com.ixderia.secureemail.util;

import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.fragment.dialog.LockPasswordDialog;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.PassphraseCallback;

public class PasswordGate
{
    PassphraseCallback callback;
    BaseActivity activity;

    public PasswordGate(BaseActivity activity, PassphraseCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    public void prompt()
    {
        showPasswordDialog();
    }

    /**
     * A missing stored password counts as a failure. Success resets the failure count and marks
     * the app unlocked. Each failure increments the count; with a maximum of 5, the fifth failure
     * leaves 0 tries and calls DeviceAdminHelper.wipeAndExit, while the third shows a toast with 2
     * left.
     */
    public static boolean verifyPassword(String password)
    {
        boolean verified = false;
        String desHash = AppSettings.getPassword();
        if(desHash != null)
            if(password.equals(desHash))
                verified = true;

        if(verified)
        {
            AppSettings.resetIncorrectPasswordCount();
            AppSettings.markUnlocked();
        }
        else
        {
            AppSettings.incrementIncorrectPasswordCount();
            final int tries = AppSettings.getIncorrectPasswordCount();
            final int triesLeft = AppSettings.getMaxPasswordTries() - tries;

            if (triesLeft <= 0)
            {
                DeviceAdminHelper.wipeAndExit(70, null);
            }
            else
                Toast.makeText(SecureEmailApplication.getInstance(),
                        SecureEmailApplication.getInstance().getString(R.string.incorrect_password_tries_left, triesLeft), Toast.LENGTH_LONG).show();
        }

        return verified;
    }

    private void showPasswordDialog()
    {
        LockPasswordDialog dialog = LockPasswordDialog.getInstance(new PasswordDialogListener(this));
        dialog.setCancelable(false);
        activity.showDialog(dialog, DialogType.REQUEST_PASSWORD.name());
    }
}
