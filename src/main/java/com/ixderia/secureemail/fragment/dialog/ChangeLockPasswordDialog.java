/*
 * Builds a form with old password, new password and repeated new password, and hands the old and
 * new values to a listener when OK is pressed. onCreateDialog inflates and styles the three fields
 * and keeps the built AlertDialog. onStart, which runs after that, takes the dialog's positive
 * button and keeps it enabled only while checkFields passes, re-checking on each text change in
 * any of the three fields. Both buttons notify the listener, hide the keyboard and dismiss.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * getInstance is the factory that attaches a listener; with no listener both buttons just hide the
 * keyboard and dismiss.
 */
public class ChangeLockPasswordDialog extends SimpleAlertDialog {
    EditText mOldPassword;
    EditText mPassword;
    AlertDialog alert;
    Button buttonYes;
    private EditText mPasswordAgain;
    OnPasswordChangeListener mListener;

    public static ChangeLockPasswordDialog getInstance(OnPasswordChangeListener listener) {
        ChangeLockPasswordDialog dlg = new ChangeLockPasswordDialog();
        dlg.setListener(listener);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View newRoot = getActivity().getLayoutInflater().inflate(R.layout.se_dialog_create_lock_passphrase, null);
        builder.setView(newRoot);
        builder.setTitle(R.string.change_lock_pass);
        newRoot.findViewById(R.id.lock_password_old_layout).setVisibility(View.VISIBLE);
        mPassword = (EditText) newRoot.findViewById(R.id.lock_password);
        UiUtils.applyPasswordStyle(mPassword);
        mPasswordAgain = (EditText) newRoot.findViewById(R.id.lock_password_again);
        UiUtils.applyPasswordStyle(mPasswordAgain);
        mOldPassword = (EditText) newRoot.findViewById(R.id.lock_password_old);
        UiUtils.applyPasswordStyle(mOldPassword);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The repeated password is not passed on; its only role is to gate the OK button
                // through checkFields.
                String oldPassword = mOldPassword.getText().toString();
                String newPassword = mPassword.getText().toString();
                if (mListener != null) {
                    mListener.onPositiveClick(oldPassword, newPassword);
                }
                // The keyboard is hidden while getActivity still returns the host activity, before
                // the dialog goes away.
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onNegativeClick();
                }
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        // Kept in a field because onStart needs this dialog to look up its positive button.
        alert = builder.create();
        return alert;
    }

    private void setListener(OnPasswordChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        //noinspection ConstantConditions
        buttonYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // Set from the current text, so an empty form cannot be submitted but restored text that
        // qualifies is accepted. The watchers below keep it updated as the fields change.
        checkFields();
        // Each watcher re-runs checkFields on every edit, so OK turns on or off while the user
        // types.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mPasswordAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Enables OK only when the new password and the old password are non-empty and both
     * new-password entries are equal. For example, old "a", new "b", repeat "b" enables it;
     * changing the repeat to "bc" or clearing the old field disables it again.
     */
    final void checkFields() {
        String pas1 = mPassword.getText().toString();
        String pas2 = mPasswordAgain.getText().toString();
        String oldPas = mOldPassword.getText().toString();
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(pas1) && !StringUtils.isNullOrEmpty(pas1) && !StringUtils.isNullOrEmpty(oldPas) && pas1.equals(pas2));
    }

    /**
     * onPositiveClick receives the old and new text exactly as typed, with no trimming.
     */
    public interface OnPasswordChangeListener {
        void onPositiveClick(String oldPassword, String newPassword);

        void onNegativeClick();
    }
}
