package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Asks for the current lock password before the lock is turned off. The password is passed on
 * unchecked, with a time of 0; the listener verifies it.
 */
public class DisableLockDialog extends DialogFragment implements TextWatcher {

    AlertDialog alert;
    EditText mPassword;
    Button buttonYes;
    PassphraseRequestListener mListener;

    public static DisableLockDialog getInstance(PassphraseRequestListener listener) {
        DisableLockDialog dialog = new DisableLockDialog();
        dialog.setListener(listener);
        return dialog;
    }

    private void setListener(PassphraseRequestListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only the first password field of the shared passphrase layout is used.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.se_dialog_create_lock_passphrase, null);
        layout.findViewById(R.id.lock_password_again).setVisibility(View.GONE);
        builder.setView(layout);
        builder.setTitle(R.string.enter_lockpassword_data);

        mPassword = (EditText) layout.findViewById(R.id.lock_password);
        UiUtils.applyPasswordStyle(mPassword);
        mPassword.addTextChangedListener(this);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onPositiveClick(mPassword.getText().toString(), 0);
                }
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onNegativeClick();
                }
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        alert = builder.create();
        return alert;
    }

    /**
     * Back press and outside touch count as the Cancel button, so the lock stays on.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onNegativeClick();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        // The positive button exists only after super.onStart() has shown the dialog.
        super.onStart();
        buttonYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(mPassword.getText()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Restored text arrives before onStart has fetched the button.
        if (buttonYes != null) {
            buttonYes.setEnabled(!StringUtils.isNullOrEmpty(s));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
