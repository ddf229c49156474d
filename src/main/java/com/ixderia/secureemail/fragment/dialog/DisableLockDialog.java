package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.util.StringUtils;

/**
 * Asks for the current lock password before the lock is turned off: LockPasswordDialog without its
 * time chooser. The password is passed on unchecked; the listener verifies it and ignores the time.
 */
public class DisableLockDialog extends LockPasswordDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The spinner's parent holds it with its label.
        ((View) mStoreTimeSpinner.getParent()).setVisibility(View.GONE);
        return alert;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restored text keeps OK enabled.
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(mPassword.getText()));
    }

    public static DisableLockDialog getInstance(PassphraseRequestListener listener) {
        DisableLockDialog dialog = new DisableLockDialog();
        dialog.mListener = listener;
        return dialog;
    }
}
