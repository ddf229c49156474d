/*
 * Shows the details of an account's default PGP key and offers actions on it: change the master
 * password or passphrase, push the key to the server, export it, delete it, or pick another
 * default key. onCreate reads the account UUID extra and loads the key through initKeyInfo.
 * onResume either fills the detail fields or, when the account has no key, offers to create or
 * import one. While the activity is resumed, a local broadcast receiver keeps the push button
 * disabled for as long as CreateAndPushKeyService reports that a key is being generated for the
 * account.
 */
package com.ixderia.secureemail.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.CreateKeyDialog;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.TrustLevels;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.ExpandablePanel;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class KeyDetailsActivity extends BaseActivity implements View.OnClickListener {
    Button mPushButton;
    Context mContext;
    /**
     * The account's current default key. It stays null when loading fails or no key exists, and
     * the change-password, push and export handlers read its key ID.
     */
    private KeyPairInformation mKey;
    /**
     * Request code passed to SelectDefaultKeyActivity and matched again in onActivityResult.
     */
    private static final int SELECT_DEFAULT_KEY = 1;
    /**
     * Registered in onResume and unregistered in onPause, so it reacts to SECUREEMAIL_KEYS_CHANGED
     * broadcasts only while the activity is in the foreground.
     */
    private BroadcastReceiver mKeystoreChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mPushButton.setEnabled(!CreateAndPushKeyService.isGenerating(getAccount()));
        }
    };

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front and closes the
     * activities above it, rather than stacking a second copy.
     */
    public static void open(Context context, String accountUuid) {
        Intent intent = new Intent(context, KeyDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pgp_key_details);
        mContext = this;
        // The account and key are loaded here only when the UUID extra is present. Otherwise
        // checkCurrentKeystore tries again in onResume.
        if (getIntent() != null && getIntent().getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
            String accountUiid = getIntent().getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            setAccount(Preferences.getPreferences(this).getAccount(accountUiid));
            initKeyInfo();
        }
        initControls();
        setHomeButtonEnabled(true);
    }

    private void initControls() {
        findViewById(R.id.pgp_change_master_password).setOnClickListener(this);
        findViewById(R.id.pgp_change_passphrase).setOnClickListener(this);
        mHiddenArea = (ExpandablePanel) findViewById(R.id.hidden_area);
        findViewById(R.id.show_more_info).setOnClickListener(this);
        mCheckBox = (ImageView) findViewById(R.id.shown_flag);
        Button deleteKeyButton = (Button) findViewById(R.id.pgp_delete_keys_button);
        deleteKeyButton.setOnClickListener(this);
        // Deleting and exporting keys are allowed only when the app settings permit them. The
        // buttons still get listeners, but disabled buttons do not fire.
        deleteKeyButton.setEnabled(AppSettings.allowDeleteKeys());
        mPushButton = (Button) findViewById(R.id.push_to_server_button);
        mPushButton.setOnClickListener(this);
        findViewById(R.id.pgp_export_keys_button).setOnClickListener(this);
        findViewById(R.id.pgp_export_keys_button).setEnabled(AppSettings.allowExportKeys());
        findViewById(R.id.change_default_key_button).setOnClickListener(this);
    }

    private ExpandablePanel mHiddenArea;
    private ImageView mCheckBox;

    /**
     * Swaps the indicator icon before collapsing or expanding, so the icon always shows the action
     * the next tap will perform.
     */
    public void toggleView() {
        if (mHiddenArea.isExpanded()) {
            mCheckBox.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.iconActionExpand));
            mHiddenArea.collapse();
        } else {
            mCheckBox.setImageDrawable(UiUtils.getThemeDrawable(this, R.attr.iconActionCollapse));
            mHiddenArea.expand();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_more_info:
                toggleView();
                break;
            case R.id.pgp_change_master_password:
                showChangeMasterpasswordDialog();
                break;
            case R.id.pgp_change_passphrase:
                ChangePasswordMasterpass.changePassphrase(this, getAccount()
                        .getUuid(), mKey.getKeyID());
                break;
            case R.id.change_default_key_button:
                onChangeDefaultKey();
                break;
            case R.id.push_to_server_button:
                // Disabled here to stop a second push from being queued. It is enabled again by
                // the receiver or in onResume once the service no longer reports generation.
                mPushButton.setEnabled(false);
                CreateAndPushKeyService.push(this, getAccount().getUuid(), mKey.getKeyID());
                break;
            case R.id.pgp_export_keys_button:
                ExportKeysActivity.exportToFile(mContext, getAccount().getUuid(), mKey.getKeyID());
                break;
            case R.id.pgp_delete_keys_button:
                showDeleteKeyDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        try {
            // This runs before super.onResume, so a failure can finish the activity before
            // anything else is set up. The receiver and button state below are still applied in
            // that case.
            checkCurrentKeystore();
        } catch (Exception e) {
            showToast(getString(R.string.errorMessage, e.getMessage()));
            this.finish();
            AppLogger.logError(e);
        }
        super.onResume();
        IntentFilter filter = new IntentFilter(AppEvent.SECUREEMAIL_KEYS_CHANGED.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(mKeystoreChangedReceiver, filter);
        // Sets the starting state, because broadcasts sent while the activity was paused were not
        // received.
        mPushButton.setEnabled(CreateAndPushKeyService.isGenerating(getAccount()) ? false : true);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKeystoreChangedReceiver);
        super.onPause();
    }

    /**
     * Loads the key lazily, for example after the user returns from creating one. It then shows
     * the key or the create-key prompt.
     */
    private void checkCurrentKeystore() throws IOException, PGPException {
        if (mKey == null) {
            initKeyInfo();
        }
        if (mKey != null) {
            fillData();
        } else {
            showCreateKeyDialog();
        }
    }

    private void initKeyInfo() {
        try {
            // Any failure is only logged, and mKey keeps its previous value. That value is null on
            // the first load.
            mKey = KeyManager.getDefaultKey(getAccount());
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }

    @SuppressLint("DefaultLocale")
    private void fillData() {
        ((TextView) findViewById(R.id.keydetails_name)).setText(mKey.getUserIDs()[0]);
        ((TextView) findViewById(R.id.keydetails_email)).setText(getAccount().getEmail());
        ((TextView) findViewById(R.id.keydetails_id)).setText(String
                .format("%016x", mKey.getKeyID()).toUpperCase());
        ((TextView) findViewById(R.id.keydetails_finger_print)).setText(String.valueOf(mKey
                .getFingerprint()));
        ((TextView) findViewById(R.id.keydetails_created)).setText(mKey.getCreationTime()
                .toLocaleString());
        // The expiry date is calculated from the creation time. For example, a key created on day
        // 10 of the year with 30 valid days shows day 40.
        Calendar expTime = GregorianCalendar.getInstance();
        expTime.setTime(mKey.getCreationTime());
        // A key with no positive validity period shows its creation time only if the key counts as
        // expired on that date. Otherwise it shows the "never" label.
        if (mKey.getValidDays() <= 0) {
            Calendar todayDate = GregorianCalendar.getInstance();
            todayDate.add(Calendar.DAY_OF_YEAR, 2);
            if (mKey.isExpiredOnDate(expTime.getTime())) {
                ((TextView) findViewById(R.id.keydetails_expire)).setText(expTime.getTime()
                        .toLocaleString());
            } else {
                ((TextView) findViewById(R.id.keydetails_expire))
                        .setText(getString(R.string.expiration_day_never));
            }
        } else {
            expTime.add(Calendar.DAY_OF_YEAR, mKey.getValidDays());
            ((TextView) findViewById(R.id.keydetails_expire)).setText(expTime.getTime()
                    .toLocaleString());
        }
        ((TextView) findViewById(R.id.keydetails_algorithm)).setText(mKey.getAlgorithm());
        ((TextView) findViewById(R.id.keydetails_size)).setText(String.valueOf(mKey.getKeySize()));
        ((TextView) findViewById(R.id.keydetails_trust)).setText(TrustLevels.getTrustLabel(mKey
                .getTrust()));
    }

    private void onChangeDefaultKey() {
        // The chosen key comes back through onActivityResult under SELECT_DEFAULT_KEY.
        SelectDefaultKeyActivity.select(this, SELECT_DEFAULT_KEY, getAccount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_DEFAULT_KEY:
                // The key is reloaded whatever the result code is, so a cancelled selection simply
                // redisplays the current default.
                initKeyInfo();
                fillData();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showCreateKeyDialog() {
        // The three buttons map to create, import and quit. Cancelling the dialog behaves like the
        // negative button, so the user never stays on a details screen that has no key.
        showDialog(CreateKeyDialog.newInstance(new AlertDialogClickListener() {

            @Override
            public void onPositiveClick() {
                CreateKeyActivity.createKey(mContext, getAccount());
            }

            @Override
            public void onNegativeClick() {
                KeyDetailsActivity.this.finish();
            }

            @Override
            public void onNeutralClick() {
                RestoreAccountsActivity.importAllFromFile(mContext);
            }

            @Override
            public void onCancel() {
                onNegativeClick();
            }
        }), DialogType.CREATE_KEY.name());
    }

    private void showDeleteKeyDialog() {

        showDialog(YesNoDialog
                .newInstance(
                        R.string.delete_key,
                        R.string.this_key_will_be_deleted_continue_)
                .onPositiveClick(new NewAlertDialog.Action() {

                    @Override
                    public void call() {
                        deleteKey();
                    }
                }), DialogType.DELETE_KEY.name());
    }

    final void deleteKey() {
        try {

            long keyId = mKey.getKeyID();
            KeyManager.deleteKey(keyId);
            // If the deleted key was the account's default, KeyManager picks a new default so the
            // account is not left pointing at a removed key.
            if (getAccount().getDefaultKeyID() == keyId) {
                KeyManager.selectDefaultKey(getAccount());
            }
            showToast(getString(R.string.key_was_deleted), true);
            // The activity closes after a successful delete because mKey no longer exists. On a
            // PGPException the toast shows the error and the screen stays open.
            finish();
        } catch (PGPException e) {
            showToast(e.getMessage(), true);
            AppLogger.logError(e);
        }
    }

    private void showChangeMasterpasswordDialog() {
        // Passes the account UUID and the displayed key ID to ChangePasswordMasterpass, which the
        // passphrase button also uses through changePassphrase.
        ChangePasswordMasterpass.changeKeyWord(this, getAccount().getUuid(), mKey.getKeyID());
    }

}
