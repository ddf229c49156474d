/*
 * Lets the user set up or view manual wipe settings: a passphrase plus either a comma-separated
 * email list or an any-email option. Text watchers and the checkbox listener update
 * isPassphraseSet and isEmailSet and call checkFields, which enables OK only when the input is
 * complete. OK clears the stored wipe settings, writes the new ones and persists them with
 * SecureEmailApplication.save. When wipe is already activated, the fields are hidden, a summary
 * with the wipe code is shown instead, and OK just closes the dialog.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.StringUtils;

/**
 * Manual wipe passphrase dialog.
 */
public class ManualWipePrefsDialog extends DialogFragment {
    CheckBox mAnyEmail;
    /**
     * Validity of the two text fields, kept current by their text watchers so checkFields never
     * re-reads the fields.
     */
    boolean isPassphraseSet = false;
    boolean isEmailSet = false;
    EditText mPassphrase;
    EditText mEmail;
    private TextInputLayout mEmailTextInputLayout;
    private FrameLayout mMainLayoutContainer;
    private Button mOk;
    private LinearLayout mFieldsLayout;

    /**
     * Shows dialog.
     * @param activity Activity.
     */
    public static void show(final BaseActivity activity) {
        final ManualWipePrefsDialog dialog = new ManualWipePrefsDialog();
        activity.showDialog(dialog, DialogType.MANUAL_WIPE_SETTINGS.name());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().setTitle(R.string.manual_wipe_settings);

        final View v = inflater.inflate(R.layout.manual_wipe_prefs_dialog, container, false);

        // initGui must run before checkFields, which reads mOk and mAnyEmail assigned there.
        initGui(v);
        checkFields();

        return v;
    }

    private void initGui(final View v) {
        mMainLayoutContainer = v.findViewById(R.id.manual_wipe_dialog_main_container_fl);
        mEmailTextInputLayout = v.findViewById(R.id.wipe_email_field_input_layout);
        mEmail = v.findViewById(R.id.wipe_email_field);
        mPassphrase = v.findViewById(R.id.wipe_password);
        mFieldsLayout = v.findViewById(R.id.wipe_fields_layout);
        mAnyEmail = v.findViewById(R.id.any_email);
        mOk = v.findViewById(R.id.passphrase_ok);

        toggleEmailField(mAnyEmail.isChecked());

        mPassphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                isPassphraseSet = (s.length() > 0);

                checkFields();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Stores whether the whole text is a valid address list per checkEmails; an empty
                // field gives false.
                isEmailSet = checkEmails(s.toString());

                checkFields();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        v.findViewById(R.id.passphrase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ManualWipePrefsDialog.this.dismiss();
            }
        });

        mAnyEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // isEmailSet keeps its last value while the box is checked, so unchecking restores
                // the earlier validity without retyping.
                mEmail.setEnabled(!isChecked);
                checkFields();
                toggleEmailField(isChecked);
            }
        });

        mEmail.setEnabled(false);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With wipe activated the fields are hidden, so OK saves nothing.
                if (AppSettings.isWipeActivated()) {
                    ManualWipePrefsDialog.this.dismiss();
                } else {
                    final String passphrase = mPassphrase.getText().toString();

                    // Old wipe settings are reset first, then the any-email mode or the raw email
                    // text and the passphrase are stored, and only then is everything persisted.
                    AppSettings.resetWipeSettings();
                    if (mAnyEmail.isChecked()) {
                        AppSettings.setWipeForAnyEmail();
                    } else {
                        AppSettings.setWipeEmail(mEmail.getText().toString());
                    }
                    AppSettings.setWipePassphrase(passphrase);

                    SecureEmailApplication.save();

                    ManualWipePrefsDialog.this.dismiss();
                }
            }
        });

        // The summary is the start string, a space, the wipe code and the end string, followed by
        // a blank line, a heading and the stored emails unless wipe applies to any email.
        if (AppSettings.isWipeActivated()) {
            mFieldsLayout.setVisibility(View.GONE);

            String infoText = getString(R.string.manual_wipe_settings_activated_start) + " " + AppSettings.getWipeCode()
                    + getString(R.string.manual_wipe_settings_activated_end);

            if (!AppSettings.isWipeForAnyEmail()) {
                infoText += "\n\n" + getString(R.string.manual_wipe_emails) + "\n";
                infoText += AppSettings.getWipeEmails();
            }

            ((TextView)v.findViewById(R.id.wipe_settings_text)).setText(infoText);
        }
    }

    final void checkFields() {
        // When activated, OK is always enabled because it only closes the dialog.
        if (AppSettings.isWipeActivated()) {
            mOk.setEnabled(true);
            return;
        }

        // For example, passphrase "x" with email "foo" and the box unchecked leaves OK disabled,
        // while checking the box enables it.
        if (isPassphraseSet) {
            mOk.setEnabled(isEmailSet || mAnyEmail.isChecked());
        } else {
            mOk.setEnabled(false);
        }
    }

    /**
     * Checks string of emails.
     * @param emails String of emails
     * @return true if emails matched
     */
    static boolean checkEmails(final String emails) {
        if (StringUtils.isNullOrEmpty(emails)) {
            return false;
        }

        return emails.matches("((([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))\\s*,\\s*)*"
                + "(([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))\\s*,?");
    }

    /**
     * The parameter is true when the any-email box is checked: the email input is then hidden and
     * the passphrase keyboard offers Done; otherwise the input is shown and the keyboard offers
     * Next. Focus is moved to the main container first.
     */
    final void toggleEmailField(final boolean animation) {
        mMainLayoutContainer.requestFocus();

        if (animation) {
            mPassphrase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        } else {
            mPassphrase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        }
        mEmailTextInputLayout.setVisibility(animation ? View.GONE : View.VISIBLE);
    }
}
