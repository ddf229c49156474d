/*
 * Shows a prompt for the passphrase or keyword of one private key, checks it with KeyManager
 * against the given account and key id, and reports a correct entry to the listener together with
 * the chosen cache-storage duration. getInstance fills the fields, onCreateDialog builds the view
 * and preselects the duration spinner from the account, and onStart wires the buttons. The OK
 * button and the keyboard Done action both lead to onOk. onOk reads the entry through
 * getPassphrase, verifies it, and either closes the dialog or keeps it open with a remaining-tries
 * message.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.database.DatabaseManager;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.model.StoreInCasheProperties;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.PasswordPicker;

public class PasswordMasterpassDialog extends DialogFragment implements TextView.OnEditorActionListener {

    private PasswordPicker mPasswordPicker;
    private Spinner mStoreTimeSpinner;
    private PassphraseRequestListener mListener;
    private Account mAccount;
    private TextView mIncorrectPass;
    private AlertDialog mAlertDialog;
    /**
     * Key being unlocked. It is shown in hex, used to look up the key's details, passed when
     * converting a keyword, and passed to the passphrase check.
     */
    private long mKeyId;
    Button mButtonYes;


    /**
     * State is held only in fields, not in the fragment arguments. A fragment recreated by the
     * system therefore has a null account and takes the else branch of onCreateDialog.
     */
    public static PasswordMasterpassDialog getInstance(Account account, long keyId, PassphraseRequestListener listener) {
        PasswordMasterpassDialog frag = new PasswordMasterpassDialog();
        frag.setListener(listener);
        frag.setAccount(account);
        frag.setKeyId(keyId);

        return frag;
    }

    private void setKeyId(long keyId) {
        mKeyId = keyId;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mAccount != null) {

            View passphrasePromptView = LayoutInflater.from(getContext()).inflate(R.layout.se_dialog_masterpass_or_passphrase, null);

            mIncorrectPass = (TextView) passphrasePromptView.findViewById(R.id.incorrect_pass_message);

            TextView keyId = (TextView) passphrasePromptView.findViewById(R.id.key_id);
            // The id is padded to 16 hex digits and upper-cased, so key id 255 is shown as
            // 00000000000000FF. A negative long prints as its 16-digit two's-complement form.
            keyId.setText(getString(R.string.key_id_info, String.format("%016x", mKeyId).toUpperCase()));

            KeyPairInformation Key = KeyManager.getKey(mKeyId);

            // When KeyManager finds no key for this id, the creation-date row keeps the visibility
            // set in the layout.
            if (Key != null) {
                TextView creationDate = (TextView) passphrasePromptView.findViewById(R.id.key_creation_date);
                creationDate.setVisibility(View.VISIBLE);
                creationDate.setText(getString(R.string.date_of_key_creation, Key.getCreationTime()));
            }

            mPasswordPicker = (PasswordPicker) passphrasePromptView.findViewById(R.id.password_picker);
            mPasswordPicker.setOnEditorActionListener(this);

            mStoreTimeSpinner = (Spinner) passphrasePromptView.findViewById(R.id.store_time);
            ArrayAdapter struct = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, StoreInCasheProperties.titles);
            struct.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mStoreTimeSpinner.setAdapter(struct);
            // getPosition maps the account's stored cache time to a spinner index. onOk reads
            // StoreInCasheProperties.values at the selected index, so titles and values must stay
            // index-aligned.
            mStoreTimeSpinner.setSelection(StoreInCasheProperties.getPosition(mAccount.getTimeToStoreInCacheTime()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(passphrasePromptView);

            builder.setTitle(R.string.enter_private_key_data);
            // The buttons get null listeners here. onStart sets their click listeners directly, so
            // OK no longer closes the dialog on its own and it stays open after a wrong entry.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, null);
            mAlertDialog = builder.create();

            return mAlertDialog;
        } else {
            // Without an account nothing can be verified, so the fragment is dismissed and the
            // base dialog is returned in place of the prompt.
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onNegativeClick();
        }
        super.onCancel(dialog);
    }

    private void setListener(PassphraseRequestListener listener) {
        mListener = listener;
    }

    private void setAccount(Account account) {
        mAccount = account;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done submits only non-empty text, the same rule that enables OK. Returning false leaves
        // the action to the editor's default handling.
        if ((actionId == EditorInfo.IME_ACTION_DONE) && (!mPasswordPicker.getPassword().toString().isEmpty())) {
            onOk();
        }
        return false;
    }

    private void onOk() {
        KeyManager.PassphraseResult passphraseResult;
        String password = getPassphrase();
        passphraseResult = checkPassphrase(password);

        switch (passphraseResult) {
            case CORRECT:
                if (mListener != null) {
                    mListener.onPositiveClick(password, StoreInCasheProperties.values[mStoreTimeSpinner.getSelectedItemPosition()]);
                }
                dismiss();
                break;
            case INCORRECT:
                mIncorrectPass.setVisibility(View.VISIBLE);
                // A count of 1 picks a last-try message, chosen by DeviceAdminHelper.isSecureOS.
                // Any other count is formatted into the message, so 3 shows three tries left.
                int tries = KeyManager.remainingPassphraseTries(mAccount);
                if (tries == 1) {
                    if (DeviceAdminHelper.isSecureOS()) {
                        mIncorrectPass.setText(R.string.incorrect_password_last_try_message_device);
                    } else {
                        mIncorrectPass.setText(R.string.incorrect_password_last_try_message_secure_email);
                    }
                } else {
                    mIncorrectPass.setText(getString(R.string.incorrect_password_tries_left_message, tries));
                }
                break;
            case ERROR:
            // Both results close the prompt without calling the listener.
            case WIPE:
                dismiss();
                break;
        }
    }

    private String getPassphrase() {
        String password;
        password = mPasswordPicker.getPassword().toString();
        // A keyword is converted through the database into the key's passphrase. A passphrase is
        // used as typed. Any other picker type yields null, which is then passed to
        // verifyPassphrase.
        switch (mPasswordPicker.getPasswordType()) {
            case KeyWord:
                password = DatabaseManager.keywordToPassphrase(mKeyId, password);
                break;
            case Passphrase:
                break;
            default:
                password = null;
                break;
        }
        return password;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is null only when onCreateDialog found no account.
        if (mAlertDialog == null) {
            return;
        }
        // The AlertDialog buttons exist only once super.onStart has shown the dialog, so this
        // lookup must come after it.
        mButtonYes = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mButtonYes.setEnabled(!mPasswordPicker.getPassword().toString().isEmpty());
        mButtonYes.setOnClickListener(view -> onOk());
        mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onNegativeClick();
            }
            dismiss();
        });
        mPasswordPicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mButtonYes.setEnabled(!StringUtils.isNullOrEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hides the soft keyboard when the password field loses focus.
        mPasswordPicker.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) KeyboardUtils.hideKeyboard(getActivity());
        });
    }

    private KeyManager.PassphraseResult checkPassphrase(String passphrase) {
        return KeyManager.verifyPassphrase(mAccount, mKeyId, passphrase);
    }

}
