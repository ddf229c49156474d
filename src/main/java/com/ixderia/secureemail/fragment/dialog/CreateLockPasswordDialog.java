package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Sets the lock password: LockPasswordDialog with the password typed twice. The listener gets the
 * password and the chosen time in seconds.
 */
public class CreateLockPasswordDialog extends LockPasswordDialog implements TextWatcher {

    EditText mPasswordAgain;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        alert.setTitle(R.string.lock_pass_new);
        // The repeat field of the shared layout is shown only here.
        mPasswordAgain = (EditText) ((View) mPassword.getParent()).findViewById(R.id.lock_password_again);
        mPasswordAgain.setVisibility(View.VISIBLE);
        UiUtils.applyPasswordStyle(mPasswordAgain);
        mPassword.addTextChangedListener(this);
        mPasswordAgain.addTextChangedListener(this);
        return alert;
    }

    @Override
    public void onStart() {
        super.onStart();
        checkFields();
    }

    /**
     * OK is enabled only for a non-empty password typed the same way twice.
     */
    final void checkFields() {
        String password = mPassword.getText().toString();
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(password) && password.equals(mPasswordAgain.getText().toString()));
    }

    /**
     * Runs after every watcher's onTextChanged, so it overrules the one LockPasswordDialog.onStart
     * adds. Restored text arrives before onStart has fetched the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (buttonYes != null) {
            checkFields();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public static CreateLockPasswordDialog getInstance(PassphraseRequestListener listener) {
        CreateLockPasswordDialog dialog = new CreateLockPasswordDialog();
        dialog.mListener = listener;
        return dialog;
    }
}
