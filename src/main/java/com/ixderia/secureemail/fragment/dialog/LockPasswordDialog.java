/*
 * Asks for the lock password and how long to keep it, then reports the choice to a
 * PassphraseRequestListener. onCreateDialog builds the dialog with a password field and a spinner
 * of LockPassCheckProperties.titles, preselected from the stored lock time. OK sends the password
 * and the matching LockPassCheckProperties.values entry. Cancel, back or an outside touch send
 * onNegativeClick. onStart runs after the dialog exists. It ties the OK button's enabled state to
 * whether the password is empty, and hides the keyboard when the field loses focus.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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

public class LockPasswordDialog extends DialogFragment {


    /**
     * Kept so onStart can fetch the positive button, which is available only once the dialog is
     * shown.
     */
    AlertDialog alert;

    EditText mPassword;
    Spinner mStoreTimeSpinner;
    /**
     * Assigned only by getInstance and not saved in the arguments, so every callback checks it for
     * null.
     */
    PassphraseRequestListener mListener;
    Button buttonYes;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.se_dialog_get_lock_passphrase, null);
        b.setView(layout);
        b.setTitle(R.string.enter_lockpassword_data);


        mPassword = (EditText) layout.findViewById(R.id.password_textField);
        UiUtils.applyPasswordStyle(mPassword);
        mStoreTimeSpinner = (Spinner) layout.findViewById(R.id.store_time);

        // The spinner position is later used to index LockPassCheckProperties.values, so titles
        // and values must have the same order and length.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), 
                android.R.layout.simple_spinner_item, LockPassCheckProperties.titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStoreTimeSpinner.setAdapter(adapter);

        // Maps the stored lock time back to a spinner position so the dialog opens on the current
        // setting.
        mStoreTimeSpinner.setSelection(LockPassCheckProperties.getPosition(AppSettings.getLockStoreTime()));

        // Set up the buttons
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = mPassword.getText().toString();
                if(mListener != null) {
                    mListener.onPositiveClick(password,
                            LockPassCheckProperties.values[mStoreTimeSpinner.getSelectedItemPosition()]);
                }
                dialog.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mListener != null) {
                    mListener.onNegativeClick();
                }
                dialog.dismiss();
            }
        });

        alert = b.create();
        return alert;
    }

    /**
     * Covers back press and outside touch, so the listener hears a negative result even without
     * the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(mListener != null) {
            mListener.onNegativeClick();
        }
        super.onCancel(dialog);
    }

    public static LockPasswordDialog getInstance(PassphraseRequestListener listener) {
        LockPasswordDialog f = new LockPasswordDialog();
        f.setListener(listener);
        return f;
    }

    private void setListener(PassphraseRequestListener l) {
        mListener = l;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog first; before that the positive button may not exist yet.
        buttonYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // Each time onStart runs, OK is enabled only if the password field has text.
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(mPassword.getText()));
        // Re-evaluates OK on every edit. Clearing the field disables it, and any character enables
        // it again.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int count, int start, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int count, int start, int before) {
                if (StringUtils.isNullOrEmpty(s)) {
                    buttonYes.setEnabled(false);
                } else {
                    buttonYes.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }
        });
        // Hides the soft keyboard when focus leaves the password field, for example when the user
        // moves to the spinner.
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }
        });
    }
}
