/*
 * Shows the PGP key status of every configured account and offers buttons to create, import,
 * export and delete keys and to manage separate public keys, each enabled according to
 * AppSettings. On resume, and when a keys-changed or secure-settings-changed local broadcast
 * reaches KeyChangeReceiver, refreshKeys and refreshButtonState run; refreshKeys starts a
 * FindAllKeysTask that builds one KeyOwner per account off the main thread, looks up the current
 * account's default key, and then fills the owner rows on the main thread. initGUI must run before
 * either refresh method, because both use the buttons it looks up.
 */
package com.ixderia.secureemail.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.CreateKeyActivity;
import com.ixderia.secureemail.activity.ExportKeysActivity;
import com.ixderia.secureemail.activity.KeyDetailsActivity;
import com.ixderia.secureemail.activity.ManageSeparatedPublicKeys;
import com.ixderia.secureemail.activity.RestoreAccountsActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.OverwriteKeyDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.secureemail.util.AppLogger;

import java.util.ArrayList;

public class SEKeyManagementFragment extends ToolbarFragment implements View.OnClickListener {
    /**
     * Request code passed to the create, import and export activities started from onClick.
     */
    private static final int REQUEST = 1;
    SEMainActivity mActivity;
    Account mAccount;
    private View mainView;
    private Button mCreateButton;
    private Button mDeleteAllButton;
    private Button mExportAllButton;
    private LinearLayout mOwners;
    private View mOwnKeyView;
    /**
     * Default key of the current account from the last completed scan; null sends the create
     * button straight to key creation instead of the overwrite dialog.
     */
    private KeyPairInformation mOwnKey;
    /**
     * Non-null while a scan runs, so refreshKeys never starts a second one; onPostExecute resets
     * it.
     */
    private FindAllKeysTask mFindAllKeysTask;
    /**
     * Progress dialog of the running scan, closed either in onPause or when the scan ends.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only refresh the screen
     * while it is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = new KeyChangeReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mActivity = (SEMainActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pgp_key_management, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        initData();
        initGUI();
    }

    private void initData() {
        // Read again here because the account lookup below, every button handler and the scan all
        // depend on mActivity.
        mActivity = (SEMainActivity) getActivity();
        mAccount = mActivity.getAccount();
    }

    private void initGUI() {
        mCreateButton = (Button) mainView.findViewById(R.id.pgp_create_key_button);
        mCreateButton.setOnClickListener(this);
        // Creation is allowed only when settings permit it and no key is being generated for this
        // account; refreshButtonState repeats this same test.
        mCreateButton.setEnabled(AppSettings.isCreateKeyAllowed() && !CreateAndPushKeyService.isGenerating(mAccount));
        Button view = (Button) mainView.findViewById(R.id.pgp_import_all_keys_button);
        view.setOnClickListener(this);
        view.setEnabled(AppSettings.isImportKeysAllowed());
        mDeleteAllButton = (Button) mainView.findViewById(R.id.delete_all_keys);
        mDeleteAllButton.setOnClickListener(this);
        mDeleteAllButton.setEnabled(AppSettings.isDeleteKeysAllowed());
        mExportAllButton = (Button) mainView.findViewById(R.id.export_all_keys);
        mExportAllButton.setOnClickListener(this);
        mExportAllButton.setEnabled(AppSettings.isExportKeysAllowed());
        // Managing public keys has no settings check, unlike the other buttons.
        mainView.findViewById(R.id.manage_public_keys).setOnClickListener(this);
        mOwners = (LinearLayout) mainView.findViewById(R.id.key_owners_layout);
        mOwnKeyView = mainView.findViewById(R.id.own_key);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppEvent.SECUREEMAIL_KEYS_CHANGED.name());
        intentFilter.addAction(AppEvent.SECUREEMAIL_SECURE_SETTINGS_CHANGED.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
        // Runs after registration, so the screen is rebuilt every time it returns to the
        // foreground.
        refreshKeys();
        refreshButtonState();
    }

    @Override
    public void onPause() {
        // A scan can still be running at pause, so its dialog is closed here rather than left on
        // screen.
        if (mProgressDialog != null) {
            mActivity.closeDialog(mProgressDialog);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Owner rows carry a KeyOwner tag set in fillOwners; this branch handles them before the
        // id switch, whatever id the row view has.
        if (v.getTag() != null && v.getTag() instanceof KeyOwner) {
            KeyOwner keyOwner = (KeyOwner) v.getTag();
            if (keyOwner.hasKey) {
                KeyDetailsActivity.open(getActivity(), keyOwner.uuid);
            } else {
                mActivity.showToast(getString(R.string.account_does_not_have_key), true);
            }
            return;
        }
        switch (v.getId()) {
            case R.id.pgp_create_key_button:
                // An existing default key means the user must confirm overwriting it before
                // creation starts.
                if (mOwnKey != null) {
                    showOverwriteKeyDialog();
                    return;
                } else {
                    // Launched with the fragment and REQUEST here, while the overwrite path in
                    // showOverwriteKeyDialog launches from the activity without a request code.
                    CreateKeyActivity.createKey(this, mAccount, REQUEST);
                    return;
                }
                
            case R.id.manage_public_keys:
                ManageSeparatedPublicKeys.manage(getActivity(), mAccount.getUuid());
                break;
            case R.id.pgp_import_all_keys_button:
                RestoreAccountsActivity.importAllFromFile(this, REQUEST);
                return;
            case R.id.export_all_keys:
                ExportKeysActivity.exportAllKeysToFile(this, mAccount.getUuid(), REQUEST);
                break;
            case R.id.delete_all_keys:
                showDeleteAllKeysDialog();
                break;
        }
    }

    public void refreshKeys() {
        // Export and delete stay disabled while no keys exist at all, and otherwise follow the
        // settings flags.
        if (KeyManager.hasKeys()) {
            mExportAllButton.setEnabled(AppSettings.isExportKeysAllowed());
            mDeleteAllButton.setEnabled(AppSettings.isDeleteKeysAllowed());
        } else {
            mExportAllButton.setEnabled(false);
            mDeleteAllButton.setEnabled(false);
        }
        // A call made while a scan is running changes only the button states and starts no new
        // scan.
        if (mFindAllKeysTask == null) {
            mFindAllKeysTask = new FindAllKeysTask();
            this.mFindAllKeysTask.execute(new Void[0]);
        }
    }

    public void refreshButtonState() {
        mCreateButton.setEnabled(AppSettings.isCreateKeyAllowed() && !CreateAndPushKeyService.isGenerating(mAccount));
    }

    private void initKeyInfo() {
        // Called from the background thread in doInBackground, so mOwnKey is written off the main
        // thread.
        mOwnKey = KeyManager.getDefaultKey(mAccount);
    }

    final void deleteAllKeys() {
        try {
            KeyManager.deleteAllKeys();
            mActivity.showToast(getActivity().getString(R.string.keys_for_all_accounts_were_deleted));
        } catch (PGPException e) {
            AppLogger.logError(e);
        }
    }

    private void showOverwriteKeyDialog() {
        OverwriteKeyDialog.newInstance(new AlertDialogClickListener() {
            @Override
            public void onPositiveClick() {
                CreateKeyActivity.createKey(SEKeyManagementFragment.this.mActivity, SEKeyManagementFragment.this.mAccount);
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onCancel() {
            }
        }).show(getFragmentManager(), DialogType.OVERWRITE_KEY.name());
    }

    private void showDeleteAllKeysDialog() {
        // Only the positive answer has an action; any other answer leaves the keys untouched.
        NewAlertDialog dialog = YesNoDialog.newInstance(R.string.delete_keys, R.string.all_keys_will_be_deleted_continue_).onPositiveClick(new NewAlertDialog.Action() {
            @Override
            public void call() {
                deleteAllKeys();
            }
        });
        mActivity.showDialog(dialog, DialogType.DELETE_ALL_KEYS.name());
    }

    private void fillOwners(ArrayList<KeyOwner> ownerList) {
        // Every row is rebuilt on each scan, so rows of removed accounts disappear.
        mOwners.removeAllViews();
        for (KeyOwner keyOwner : ownerList) {
            View view;
            // The current account fills the fixed mOwnKeyView instead of a new row; with accounts
            // A (current), B and C, A goes into mOwnKeyView and two rows are added for B and C.
            if (keyOwner.uuid.equals(mAccount.getUuid())) {
                view = mOwnKeyView;
            } else {
                view = mActivity.getLayoutInflater().inflate(R.layout.pgp_key_recipient_item, this.mOwners, false);
                mOwners.addView(view);
            }
            ((TextView) view.findViewById(R.id.keyitem_name)).setText(keyOwner.name);
            ((TextView) view.findViewById(R.id.keyitem_email)).setText(keyOwner.email);
            ImageView imageView = (ImageView) view.findViewById(R.id.user);
            // Green marks an account that has private keys, red one that has none.
            if (keyOwner.hasKey) {
                imageView.setImageResource(R.drawable.se_ic_keymanage_user_green);
            } else {
                imageView.setImageResource(R.drawable.se_ic_keymanage_user_red);
            }
            // Tagging the row and using this fragment as its listener routes taps to the KeyOwner
            // branch of onClick.
            view.setTag(keyOwner);
            view.setOnClickListener(this);
        }
    }

    private class FindAllKeysTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<KeyOwner> owners = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts, so the dialog is visible
            // for the whole scan.
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.progress_keys_check, 0);
            mActivity.showDialog(mProgressDialog, DialogType.PROGRESS_DIALOG.name());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (Account account : Preferences.getPreferences(mActivity).getAccounts()) {
                // hasKey records only whether the account has private keys, and a row click
                // depends on it.
                owners.add(new KeyOwner(account, KeyManager.hasPrivateKeys(account)));
            }
            try {
                // A failed default-key lookup is logged and the owner list is still returned and
                // shown.
                initKeyInfo();
            } catch (Exception e) {
                AppLogger.logError(e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the detach check, so a later refreshKeys can start a new scan even if
            // this one could not update the screen.
            mFindAllKeysTask = null;
            // When the fragment is detached neither the rows nor the dialog are touched here, and
            // mProgressDialog keeps its value.
            if (!isDetached()) {
                fillOwners(this.owners);
                mActivity.closeDialog(mProgressDialog);
                mProgressDialog = null;
            }
        }
    }

    /**
     * Holds one account's display name, email, uuid and private-key flag for a single row; the
     * second constructor copies these from an Account.
     */
    private class KeyOwner {
        public boolean hasKey;
        public String email;
        public String name;
        public String uuid;

        public KeyOwner(String name, String email, String uuid, boolean hasKey) {
            this.name = name;
            this.email = email;
            this.uuid = uuid;
            this.hasKey = hasKey;
        }

        public KeyOwner(Account account, boolean hasKey) {
            this(account.getName(), account.getEmail(), account.getUuid(), hasKey);
        }
    }
}
