/*
 * Takes the account's uuid from an intent extra, fills the fields from that account and writes the
 * name, the signature switch and the signature back to the account and its preferences whenever
 * the screen pauses.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

/**
 * Composition settings of one account: the sender name and the signature put under new
 * messages. The values are saved to the account when the screen is left.
 */
public class AccountSetupComposition extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private EditText mName;
    private CheckBox mSignatureUse;
    private EditText mSignature;

    public static void actionEditCompositionSettings(Activity context, Account account) {
        Intent intent = new Intent(context, AccountSetupComposition.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAccountOrFinish(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        // With no account for the uuid, onCreate stops here and the fields stay null, which
        // onPause checks.
        if (getAccount() == null) {
            return;
        }
        setContentView(R.layout.account_composition);
        setTitle(R.string.composition_settings_title);
        setHomeButtonEnabled(true);

        mName = (EditText) findViewById(R.id.composition_name);
        mSignatureUse = (CheckBox) findViewById(R.id.composition_signature_use);
        mSignature = (EditText) findViewById(R.id.composition_signature);

        // Restored field state takes the place of the stored values.
        if (savedInstanceState == null) {
            mName.setText(getAccount().getName());
            mSignatureUse.setChecked(getAccount().getSignatureUse());
            mSignature.setText(getAccount().getSignature());
        }
        // The listener is set after the fields are filled, so setChecked above does not call it.
        mSignatureUse.setOnCheckedChangeListener(this);
        // Called once by hand so the signature field's enabled state matches the box, whether its
        // value came from the account or from restored state.
        onCheckedChanged(mSignatureUse, mSignatureUse.isChecked());
    }

    /**
     * The signature can be edited only while it is used.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSignature.setEnabled(isChecked);
    }

    @Override
    protected void onPause() {
        // mName is null when onCreate returned early, so nothing is saved then.
        if (getAccount() != null && mName != null) {
            saveSettings();
        }
        super.onPause();
    }

    private void saveSettings() {
        // The name is trimmed, while the signature is kept as typed and saved even when its use is
        // off.
        getAccount().setName(mName.getText().toString().trim());
        getAccount().setSignatureUse(mSignatureUse.isChecked());
        getAccount().setSignature(mSignature.getText().toString());
        getAccount().save(Preferences.getPreferences(this));
    }
}
