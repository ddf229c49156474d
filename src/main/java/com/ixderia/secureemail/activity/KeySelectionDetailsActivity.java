/*
 * Shows the details of one PGP key, loaded by id through KeyManager, and offers actions on it in
 * one of two modes chosen by the intent action. The two static open methods set that action.
 * User-key mode is started for a result with an account and wires the passphrase, master-password,
 * delete, export and set-default buttons. Public-key mode hides most of those buttons and instead
 * lets the user pick a trust level from a spinner. onCreate binds the views, reads the extras and
 * loads the key, then onResume fills the text fields from that key each time the screen comes
 * back.
 */
package com.ixderia.secureemail.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.TrustLevels;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.ExpandablePanel;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class KeySelectionDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These two action strings are the only mode switch. onCreate, fillData and deleteKey compare
     * getIntent().getAction() with ACTION_USER_KEY, so any other action, including
     * ACTION_PUBLIC_KEY, takes the public-key branch.
     */
    private static final String ACTION_PUBLIC_KEY = "public_key";
    private static final String ACTION_USER_KEY = "user_key";
    private Button mChangeMasterPasswordButton;
    private Button mChangePassPhraseButton;
    private Button mDeleteButton;
    private ExpandablePanel mHiddenArea;

    private Button mExportButton;
    /**
     * Loaded from KeyManager by mKeyId in initKeyInfo. After a failed trust change it is loaded
     * again, so the spinner can be reset from the stored value.
     */
    KeyPairInformation mKey;
    private long mKeyId;
    private Button mSetDefaultButton;
    private ImageView mCheckBox;
    private Spinner mTrustSpinner;

    /**
     * Opens user-key mode for a result. The caller gets RESULT_OK only when setDefault runs, and
     * RESULT_CANCELED otherwise. The account uuid extra lets initData set the account and the
     * action bar subtitle.
     */
    public static void open(final Activity context, final int requestCode, final String accountUuid, final long
            keyId) {
        final Intent i = new Intent(context, KeySelectionDetailsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.KEY_ID.name(), keyId);
        i.setAction(ACTION_USER_KEY);
        context.startActivityForResult(i, requestCode);
    }

    /**
     * Opens public-key mode with no account extra, so initData sets no account. The delete path
     * this mode uses does not call getAccount.
     */
    public static void open(final Context c, final long keyId) {
        final Intent i = new Intent(c, KeySelectionDetailsActivity.class);
        i.putExtra(ExtraKey.KEY_ID.name(), keyId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setAction(ACTION_PUBLIC_KEY);
        c.startActivity(i);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pgp_key_details);
        // Setting the result to cancelled up front means back, delete and every other exit report
        // RESULT_CANCELED. Only setDefault replaces it.
        setResult(RESULT_CANCELED);
        initGui();
        // initData loads mKey, which the button lambdas and fillData read. The mode-specific
        // button setup comes after it.
        initData();

        if (getIntent().getAction().equals(ACTION_USER_KEY)) {
            initButtonForUserKey();
        } else {
            initGuiForPublicKey();
        }

    }

    private void initGui() {
        mChangeMasterPasswordButton = (Button) findViewById(R.id.pgp_change_master_password);
        mChangePassPhraseButton = (Button) findViewById(R.id.pgp_change_passphrase);
        mDeleteButton = (Button) findViewById(R.id.pgp_delete_keys_button);
        mExportButton = (Button) findViewById(R.id.pgp_export_keys_button);
        mSetDefaultButton = (Button) findViewById(R.id.change_default_key_button);
        mTrustSpinner = (Spinner) findViewById(R.id.trust_spinner);

        // The push-to-server button is hidden in both modes.
        findViewById(R.id.push_to_server_button).setVisibility(View.GONE);

        // This is the only view registered with this class as its click listener, so onClick
        // handles just this id. The buttons use lambdas instead.
        findViewById(R.id.show_more_info).setOnClickListener(this);
        mCheckBox = (ImageView) findViewById(R.id.shown_flag);

        mHiddenArea = (ExpandablePanel) findViewById(R.id.hidden_area);
    }

    private void initData() {
        final ActionBar ab = getActionBar();
        final Bundle extras = getIntent().getExtras();
        // Only the user-key open method puts the account uuid. When it is absent, the account and
        // subtitle are left unchanged.
        if (extras.containsKey(ExtraKey.ACCOUNT_UUID.name())) {
            final String accountUuid = extras.getString(ExtraKey.ACCOUNT_UUID.name());
            setAccount(Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid));
            if (ab != null) {
                ab.setSubtitle(getAccount().getDescription());
            }
        }
        // If the key id extra is missing, Bundle.getLong returns 0, and that id is passed to
        // KeyManager.getKey.
        mKeyId = extras.getLong(ExtraKey.KEY_ID.name());
        initKeyInfo();

        setHomeButtonEnabled(true);
    }

    private void initButtonForUserKey() {
        mChangeMasterPasswordButton.setOnClickListener((v) -> showChangeMasterpasswordDialog());

        mChangePassPhraseButton.setOnClickListener(
                (v) -> ChangePasswordMasterpass.changePassphrase(this, getAccount().getUuid(), mKey.getKeyID()));

        mDeleteButton.setOnClickListener((v) -> showDeleteKeyDialog());
        // Delete and export stay visible in user-key mode, but each is enabled only when the
        // matching AppSettings flag allows it.
        mDeleteButton.setEnabled(AppSettings.isKeyDeletionAllowed());
        mExportButton.setOnClickListener((v) -> ExportKeysActivity.exportToFile(this, getAccount().getUuid(), mKey
                .getKeyID()));
        mExportButton.setEnabled(AppSettings.isKeyExportAllowed());
        mSetDefaultButton.setText(R.string.set_as_default_for_account);
        mSetDefaultButton.setOnClickListener((v) -> setDefault());
    }

    private void initGuiForPublicKey() {

        mChangePassPhraseButton.setVisibility(View.GONE);
        mChangeMasterPasswordButton.setVisibility(View.GONE);
        mExportButton.setVisibility(View.GONE);
        mSetDefaultButton.setVisibility(View.GONE);
        // In public-key mode only delete is wired. Its enabled state is not tied to AppSettings
        // here.
        mDeleteButton.setOnClickListener((v) -> showDeleteKeyDialog());
    }

    @Override
    protected void onResume() {
        // fillData reads mKey as it was loaded in onCreate; it is not loaded again here. In
        // public-key mode, each resume builds a new spinner adapter and listener.
        fillData();
        super.onResume();
    }

    private void initKeyInfo() {
        mKey = KeyManager.getKey(mKeyId);

    }

    /**
     * Fills the detail views from the first user id and the key fields. The key id is written as
     * 16 zero-padded upper-case hex digits, so key id 0x1A2B shows as 0000000000001A2B.
     */
    @SuppressLint("DefaultLocale")
    private void fillData() {
        if (mKey.getUserIDs()[0].contains(">") && mKey.getUserIDs()[0].contains("<")) {
            ((TextView) findViewById(R.id.keydetails_name)).setText(mKey.getUserIDs()[0]
                    .substring(0, mKey.getUserIDs()[0].indexOf("<")));
            ((TextView) findViewById(R.id.keydetails_email)).setText(mKey.getUserIDs()[0]
                    .substring(mKey.getUserIDs()[0].indexOf("<") + 1, mKey.getUserIDs()[0].indexOf(">")));
        } else {
            ((TextView) findViewById(R.id.keydetails_name)).setText(mKey.getUserIDs()[0]);
            ((TextView) findViewById(R.id.keydetails_email)).setText("none");
        }

        ((TextView) findViewById(R.id.keydetails_id)).setText(String.format("%016x", mKey.getKeyID()).toUpperCase());
        ((TextView) findViewById(R.id.keydetails_finger_print)).setText(String.valueOf(mKey.getFingerprint()));
        ((TextView) findViewById(R.id.keydetails_created)).setText(mKey.getCreationTime().toLocaleString());
        // The calendar starts at the key's creation time, and the expiry text below is derived
        // from it.
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(mKey.getCreationTime());

        String expiredDate;
        // With zero or negative valid days, the expiry shows the creation time if the key counts
        // as expired on its creation date. Otherwise it shows the "never" label.
        if (mKey.getValidDays() <= 0) {
            final Calendar neverExpire = GregorianCalendar.getInstance();
            neverExpire.add(Calendar.DAY_OF_YEAR, 2);
            if (mKey.isExpiredOnDate(calendar.getTime())) {
                expiredDate = calendar.getTime().toLocaleString();
            } else {
                expiredDate = this.getString(R.string.expiration_day_never);
            }
        } else {
            // With positive valid days, the expiry is creation plus that many days. A key created
            // on day 10 of a year with 30 valid days shows day 40.
            calendar.add(Calendar.DAY_OF_YEAR, mKey.getValidDays());
            expiredDate = calendar.getTime().toLocaleString();
        }
        ((TextView) findViewById(R.id.keydetails_expire)).setText(expiredDate);
        ((TextView) findViewById(R.id.keydetails_algorithm)).setText(mKey.getAlgorithm());
        ((TextView) findViewById(R.id.keydetails_size)).setText(String.valueOf(mKey.getKeySize()));
        // User keys get a read-only trust label. Public keys get an editable spinner in the same
        // place instead.
        if (getIntent().getAction().equals(ACTION_USER_KEY)) {
            ((TextView) findViewById(R.id.keydetails_trust)).setText(TrustLevels.getTrustLabel(mKey.getTrust()));
        } else {
            findViewById(R.id.keydetails_trust).setVisibility(View.GONE);

            mTrustSpinner.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    TrustLevels.getTrustLabels());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTrustSpinner.setAdapter(adapter);

            // The selection is set from the key's current trust before the listener is attached.
            mTrustSpinner.setSelection(TrustLevels.getTrustIndex(mKey));

            mTrustSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2,
                                           final long arg3) {
                    try {
                        // Spinner position is mapped to a stored trust value; on failure the user
                        // is told and the spinner returns to the stored trust.
                        KeyManager.setTrust2(mKey.getKeyID(), TrustLevels.trustIndexToValue(arg2));
                    } catch (final Exception e) {
                        AppLogger.logError(e);
                        showToast(e.getMessage(), true);
                        // mKey is loaded again so getTrustIndex reads the stored trust rather than
                        // the value the user just tried to set.
                        initKeyInfo();
                        mTrustSpinner.setSelection(TrustLevels.getTrustIndex(mKey));
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * This is the positive action of the delete dialog. For a user key that was the account
     * default, KeyManager.selectDefaultKey picks a new default. On a PGPException the message is
     * shown and logged. finish runs in both cases, leaving the result cancelled.
     */
    final void deleteKey() {
        try {
            if (getIntent().getAction().equals(ACTION_USER_KEY)) {
                KeyManager.deleteKey(mKeyId);
                if (getAccount().getDefaultKeyID() == mKeyId) {
                    KeyManager.selectDefaultKey(getAccount());
                }
            } else {
                KeyManager.deleteKey(mKeyId);
            }
            showToast(getString(R.string.key_was_deleted), true);
        } catch (final PGPException e) {
            showToast(e.getMessage(), true);
            AppLogger.logError(e);
        }
        finish();
    }

    /**
     * This is the only path that sets RESULT_OK. The opener learns that this key is now the
     * account default.
     */
    private void setDefault() {
        getAccount().setDefaultKeyID(mKeyId);
        setResult(RESULT_OK);
        finish();
    }

    private void showDeleteKeyDialog() {
        // The dialog is shown under the DELETE_KEY name as its tag. deleteKey runs only on the
        // positive click.
        showDialog(YesNoDialog.newInstance(R.string.delete_key, R.string.this_key_will_be_deleted_continue_)
                        .onPositiveClick(this::deleteKey),
                DialogType.DELETE_KEY.name());

    }

    /**
     * Reached only from user-key mode, because public-key mode hides this button. It passes the
     * account uuid and the key id to ChangePasswordMasterpass.
     */
    private void showChangeMasterpasswordDialog() {
        ChangePasswordMasterpass.changeKeyWord(this, getAccount().getUuid(), mKey.getKeyID());

    }

    /**
     * Displays or hides hidden area.
     */
    public void toggleView() {

        // The icon shows what the next tap will do: the expand icon after collapsing, and the
        // collapse icon after expanding.
        if (mHiddenArea.isExpanded()) {
            mCheckBox.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr
                    .iconActionExpand));
            mHiddenArea.collapse();

        } else {
            mCheckBox.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr
                    .iconActionCollapse));
            mHiddenArea.expand();
        }
    }

    @Override
    public void onClick(final View v) {
        // Any id other than show_more_info is ignored.
        switch (v.getId()) {
            case R.id.show_more_info:
                toggleView();
                break;

            default:
                break;
        }
    }

}
