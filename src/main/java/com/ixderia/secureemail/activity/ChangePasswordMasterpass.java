/*
 * Lets the user either change the passphrase of one PGP key or set a new key word for it, with the
 * mode chosen by the intent action. The two static launchers put the account UUID and key id into
 * the intent. onCreate reads those extras and sets up the screen for the chosen mode. When the OK
 * menu item is pressed, onOk validates the fields and works out the old passphrase, either as
 * typed or derived from a key word. It then checks or changes it through KeyManager and stores the
 * result of CryptoUtil.encrypt via AppSettings.saveKeyWord.
 */
package com.ixderia.secureemail.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.view.PassphraseView;
import com.ixderia.secureemail.util.CryptoUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.PasswordPicker;

public class ChangePasswordMasterpass extends BaseActivity {

    /**
     * Only ACTION_CHANGE_KEY_WORD is ever compared against, so any other action, including a
     * missing one, takes the passphrase path in initGui and onOk.
     */
    private final static String ACTION_CHANGE_PASSPHRASE = "com.ixderia.intent.action.CHANGE_PASSPHRASE";
    private final static String ACTION_CHANGE_KEY_WORD = "com.ixderia.intent.action.CHANGE_KEY_WORD";

    /**
     * Opens the screen in passphrase mode; keyId must be nonzero, because initData treats 0 as a
     * missing key id.
     */
    public static void changePassphrase(Context context, String accountUuid, long keyId) {
        Intent intent = new Intent(context, ChangePasswordMasterpass.class);
        intent.setAction(ACTION_CHANGE_PASSPHRASE);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.KEY_ID.name(), keyId);
        context.startActivity(intent);
    }

    public static void changeKeyWord(Context context, String accountUuid, long keyId) {
        Intent intent = new Intent(context, ChangePasswordMasterpass.class);
        intent.setAction(ACTION_CHANGE_KEY_WORD);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.KEY_ID.name(), keyId);
        context.startActivity(intent);
    }

    /**
     * Field that supplies the old secret, whose type can be a passphrase or a key word.
     */
    private PasswordPicker mPasswordPicker;
    /**
     * Field that supplies the new key word and, in passphrase mode, the new passphrase.
     */
    private PassphraseView mPassphraseView;
    private long mKeyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.se_change_masterpass_and_passphrase);
        setHomeButtonEnabled(true);

        initData();
        initGui();
    }

    private void initData() {
        // Both extras are required; without either one the screen closes.
        if (getIntent() == null || !getIntent().hasExtra(ExtraKey.ACCOUNT_UUID.name()) || !getIntent().hasExtra(ExtraKey.KEY_ID.name())) {
            finish();
            return;
        }

        setAccount(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));

        // getLongExtra returns 0 when the value is absent, so a key id of 0 counts as missing.
        mKeyId = getIntent().getLongExtra(ExtraKey.KEY_ID.name(), 0);
        if (mKeyId == 0) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                onOk();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("DefaultLocale")
    private void initGui() {
        TextView keyIdTextView = (TextView) findViewById(R.id.key_id);
        // Shown as 16 uppercase hex digits, for example key id 0x1A2B becomes "0000000000001A2B";
        // a negative long prints its two's-complement digits.
        keyIdTextView.setText(String.format(getString(R.string.key_id_info),
                String.format("%016x", mKeyId).toUpperCase()));

        mPasswordPicker = (PasswordPicker) findViewById(R.id.password_picker);
        mPassphraseView = (PassphraseView) findViewById(R.id.passphraseView);
        TextView newPasswordsHint = (TextView) findViewById(R.id.new_passwords_hint);

        // In key-word mode the new-passphrase input is hidden, because only the key word changes.
        if (ACTION_CHANGE_KEY_WORD.equals(getIntent().getAction())) {
            mPassphraseView.setPassphraseVisible(false);
            newPasswordsHint.setText(R.string.enter_new_key_word);
            setTitle(R.string.set_key_word);
        } else {
            mPassphraseView.setPassphraseVisible(true);
            newPasswordsHint.setText(R.string.enter_new_password_and_key_word);
            setTitle(R.string.change_passphrase);
        }
    }

    private void onOk() {
        if (validateFields()) {
            String oldPass = getPassphrase();
            if (ACTION_CHANGE_KEY_WORD.equals(getIntent().getAction())) {
                changeKeyWord(oldPass);
            } else {
                changePassphrase(oldPass);
            }
        }
    }

    private void changeKeyWord(String oldPass) {
        // Only CORRECT and INCORRECT are handled; any other result leaves the screen as it is with
        // no message.
        switch (KeyManager.verifyPassphrase(getAccount(), mKeyId, oldPass)) {
            case CORRECT:
                //the unchanged passphrase is stored encrypted with the new key word
                String newEncryptedKeyWord = CryptoUtil.encrypt(mPassphraseView.getKeyWord(), oldPass);
                AppSettings.saveKeyWord(getAccount(), mKeyId, newEncryptedKeyWord);

                // restorePassphraseTries is called only after the old passphrase was accepted.
                getAccount().restorePassphraseTries();
                showToast(getString(R.string.key_word_was_successfully_changed));
                finish();
                break;
            case INCORRECT:
                // On a wrong old secret the screen stays open and the picker shows how many tries
                // remain.
                int triesLeft = KeyManager.remainingPassphraseTries(getAccount());
                mPasswordPicker.showError(getString(R.string.incorrect_password_tries_left, triesLeft));
                break;
        }
    }

    private void changePassphrase(String oldPass) {
        // KeyManager checks the old passphrase and sets the new one in a single call.
        switch (KeyManager.changePassphrase(getAccount(), mKeyId, oldPass, mPassphraseView.getPassphrase())) {
            case CORRECT:
                // The new passphrase is stored encrypted with the key word. This runs only after the
                // key change has succeeded, so a failed change keeps the old stored key word.
                String newEncryptedKeyWord = CryptoUtil.encrypt(mPassphraseView.getKeyWord(), mPassphraseView.getPassphrase());
                AppSettings.saveKeyWord(getAccount(), mKeyId, newEncryptedKeyWord);
                // The cached passphrase is cleared only on success.
                getAccount().clearPassphraseCashe();
                showToast(getString(R.string.passphrase_changed));
                finish();
                break;
            case INCORRECT:
                int triesLeft = KeyManager.remainingPassphraseTries(getAccount());
                mPasswordPicker.showError(getString(R.string.incorrect_password_tries_left, triesLeft));
                break;
        }
    }

    /**
     * A passphrase is used exactly as typed, while a key word is turned into the passphrase by
     * AppSettings.derivePassphrase for this key id; if the picker reports any other type, the
     * result is null.
     */
    private String getPassphrase() {
        String memPass = null;
        switch (mPasswordPicker.getPasswordType()) {
            case Passphrase:
                memPass = mPasswordPicker.getPassword().toString();
                break;
            case KeyWord:
                memPass = AppSettings.derivePassphrase(mKeyId, mPasswordPicker.getPassword().toString());
                break;
        }
        return memPass;
    }

    private boolean validateFields() {
        boolean valid = true;
        // The old secret is checked first, so the new-value errors from mPassphraseView.validate
        // appear only once the old field is filled.
        if (StringUtils.isNullOrEmpty(mPasswordPicker.getPassword().toString())) {
            mPasswordPicker.showError(getString(R.string.old_pass_should_not_be_empty));
            valid = false;
        } else if (!mPassphraseView.validate()) {
            valid = false;
        }
        return valid;
    }

}
