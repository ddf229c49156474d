package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.model.LockPassCheckProperties;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Sets the lock password: it is typed twice, and the time the app stays unlocked is chosen from
 * LockPassCheckProperties. The listener gets the password and that time in seconds.
 */
public class CreateLockPasswordDialog extends DialogFragment implements TextWatcher {

    AlertDialog alert;
    EditText mPassword;
    EditText mPasswordAgain;
    Spinner mStoreTimeSpinner;
    Button buttonYes;
    PassphraseRequestListener mListener;

    public static CreateLockPasswordDialog getInstance(PassphraseRequestListener listener) {
        CreateLockPasswordDialog dialog = new CreateLockPasswordDialog();
        dialog.setListener(listener);
        return dialog;
    }

    private void setListener(PassphraseRequestListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The shared passphrase layout keeps its old-password row hidden here.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.se_dialog_create_lock_passphrase, null);
        builder.setView(layout);
        builder.setTitle(R.string.lock_pass_new);

        mPassword = (EditText) layout.findViewById(R.id.lock_password);
        UiUtils.applyPasswordStyle(mPassword);
        mPasswordAgain = (EditText) layout.findViewById(R.id.lock_password_again);
        UiUtils.applyPasswordStyle(mPasswordAgain);
        mPassword.addTextChangedListener(this);
        mPasswordAgain.addTextChangedListener(this);

        // The lock time chooser is added below the password fields; titles and values are read by
        // the same position.
        mStoreTimeSpinner = new Spinner(getActivity());
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, LockPassCheckProperties.titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStoreTimeSpinner.setAdapter(adapter);
        mStoreTimeSpinner.setSelection(LockPassCheckProperties.getPosition(AppSettings.getLockStoreTime()));
        ((ViewGroup) layout).addView(mStoreTimeSpinner);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onPositiveClick(mPassword.getText().toString(),
                            LockPassCheckProperties.values[mStoreTimeSpinner.getSelectedItemPosition()]);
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
     * Back press and outside touch count as the Cancel button.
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
        checkFields();
    }

    /**
     * OK is enabled only for a non-empty password typed the same way twice.
     */
    final void checkFields() {
        String password = mPassword.getText().toString();
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(password) && password.equals(mPasswordAgain.getText().toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Restored text arrives before onStart has fetched the button.
        if (buttonYes != null) {
            checkFields();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
