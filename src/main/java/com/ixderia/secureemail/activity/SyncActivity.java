/*
 * Shows and transfers PGP keys between this device's key store and a remote peer through
 * DataSyncService. onCreate starts and binds the service, and once it is bound the activity calls
 * connect with the IP extra. The service then reports back through syncListener: a PIN request
 * opens the PIN dialog, key info fills three adapters that back three pager tabs, and fetched key
 * text is imported on a background task. Row taps and the two sync-all buttons either request keys
 * from the peer or push exported key rings to it. Most completed steps ask the service to
 * reconnect, which refreshes the lists, and the import dialogs share a queue of pending keys.
 */
package com.ixderia.secureemail.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.task.BackgroundTask;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.dialog.KeyImportDialog;
import com.ixderia.secureemail.fragment.dialog.PinDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeyOrigin;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.CryptoUtil;
import com.ixderia.secureemailsync.gpg.KeyInfo;
import com.ixderia.secureemailsync.network.DataSyncListener;
import com.ixderia.secureemailsync.network.DataSyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SyncActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "SyncActivity";
    /**
     * Set true in onCreate and cleared in onPause and onDestroy, so other code can see whether
     * this screen is active.
     */
    public static boolean isSyncing = false;

    /**
     * Null until onServiceConnected runs and again after the service disconnects; most callers
     * check it and report connection_lost when it is null.
     */
    DataSyncService mService;
    /**
     * A single dialog instance shared by every operation: it is shown before a request and closed
     * by the listener callbacks or by a push failure.
     */
    ProgressDialogFragment mProgressDialog = ProgressDialogFragment.newInstance(R.string.please_wait, 0);

    /**
     * The order of the constants fixes the tab order, because the pager adapter indexes values()
     * by page position; reordering them changes which adapter each tab shows.
     */
    enum KeyPages {
        OnDevice(R.layout.list_activity_view, R.string.keys_in_amc), OnPC(
                R.layout.list_activity_view, R.string.keys_on_pc), AllKeys(
                R.layout.list_activity_view, R.string.all_keys);

        private final int mViewLayout;
        private final int mTitleRes;

        KeyPages(int viewLayout, int titleRes) {
            this.mViewLayout = viewLayout;
            this.mTitleRes = titleRes;
        }

        public int getViewLayout() {
            return mViewLayout;
        }

        public int getTitleRes() {
            return mTitleRes;
        }
    }

    /**
     * mAdapter holds every known key, mCompAdapter holds keys offered from the peer and
     * mPhoneAdapter holds keys found only on this device; all three are refilled by fillAdapter.
     */
    private KeysAdapter mAdapter, mCompAdapter, mPhoneAdapter;
    /**
     * Merged list from the last fillAdapter call; while it is still null, sync-all-to-device does
     * nothing.
     */
    private ArrayList<KeyInfo> mKeys;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the activity can be started from a non-activity context; the
     * ip extra is read later in onServiceConnected.
     */
    public static void connect(Context ctx, String ip) {
        Intent intent = new Intent(ctx, SyncActivity.class);
        intent.putExtra(ExtraKey.IP.name(), ip);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * The current time, truncated to int, is the request code, so each call gets a distinct
     * PendingIntent rather than one matching an earlier intent that carries older extras.
     */
    public static PendingIntent getPendingIntent(Context ctx, String code) {
        Intent intent = new Intent(ctx, SyncActivity.class);
        intent.putExtra(ExtraKey.IP.name(), code);
        return PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(),
                intent, 0);
    }

    /**
     * startService is called before bindService so the service keeps running after this activity
     * unbinds; the connection callback then starts the sync.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSyncing = true;
        setContentView(R.layout.se_activity_sync);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setHomeButtonEnabled(true);
        setTitle(R.string.settings_computer_sync_label);
        initGui();
        Intent service = new Intent(this, DataSyncService.class);
        startService(service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    /**
     * Registers for wifi-loss and key-change events only while visible; onPause unregisters the
     * same receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name());
        filter.addAction(AppEvent.SECUREEMAIL_KEYS_CHANGED.name());
        LocalBroadcastManager.getInstance(SyncActivity.this).
                registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(SyncActivity.this).
                unregisterReceiver(mReceiver);
        isSyncing = false;
        super.onPause();
    }

    /**
     * The three adapters must exist before the pager is attached, because instantiateItem hands
     * them to the lists. The sync-to-computer button is enabled from AppSettings.isSyncAllowed
     * only once, at this point.
     */
    private void initGui() {
        mAdapter = new KeysAdapter(this, 0);
        mCompAdapter = new KeysAdapter(this, 0);
        mPhoneAdapter = new KeysAdapter(this, 0);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ViewPager viewPager = (ViewPager) findViewById(android.R.id.tabcontent);
        KeysPagerAdapter adapter = new KeysPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.sync_all_to_amc).setOnClickListener(this);
        View v = findViewById(R.id.sync_all_to_pc);
        v.setOnClickListener(this);
        v.setEnabled(AppSettings.isSyncAllowed());
    }

    /**
     * A confirmed passphrase goes to the service through sendCommand, and its answer comes back in
     * checkPinResult; cancelling closes the whole activity.
     */
    final void showPinDialog() {
        PinDialog dialog = PinDialog
                .getInstance(new PassphraseRequestListener() {
                    @Override
                    public void onPositiveClick(String passphrase, int flags) {
                        mService.sendCommand(passphrase);
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                    }
                });
        showDialog(dialog, DialogType.GET_PIN.name());
    }

    /**
     * Losing wifi ends the screen. A key-change event asks the service to reconnect, which leads
     * to fresh key info and a refill of the lists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name())) {
                showToast(getString(R.string.wifi_disconnected), false);
                SyncActivity.this.finish();
            } else if (intent.getAction().equals(AppEvent.SECUREEMAIL_KEYS_CHANGED.name())) {
                if (mService != null)
                    mService.reconnect();
            }
        }
    };

    /**
     * When the binding is established, the activity stores the service and starts the connection
     * with syncListener as the callback target.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((DataSyncService.LocalBinder) service).getService();
            // Uses the IP extra set by connect, or the code value when the activity was started
            // from getPendingIntent.
            mService.connect(syncListener, getIntent().getStringExtra(ExtraKey.IP.name()));
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * unbindService throws IllegalArgumentException when the connection is not registered, so the
     * error is logged rather than allowed to abort destruction.
     */
    @Override
    protected void onDestroy() {
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        isSyncing = false;
        super.onDestroy();
    }

    /**
     * Callbacks from the service for a session; they drive the progress dialog, the dialogs and
     * the list refresh.
     */
    DataSyncListener syncListener = new DataSyncListener() {
        @Override
        public void saveKeyResult(boolean success, boolean hasMoreKeys) {
            if (!success && hasMoreKeys)
                showToast(getString(R.string.error_key_import), false);
            if (!hasMoreKeys) {
                closeDialog(mProgressDialog);
                showToast(getString(success ? R.string.imported : R.string.error_key_import), false);
                if (mService != null)
                    mService.reconnect();
                else
                    error(getString(R.string.connection_lost), true);
            }
        }

        // The progress dialog closes on the last key before its import finishes; the key text and
        // flag are then passed to the background import.
        @Override
        public void getKeyResult(String keys, boolean hasMoreKeys) {
            if (!hasMoreKeys) closeDialog(mProgressDialog);
            importKey(keys, hasMoreKeys);
        }

        @Override
        public void getKeyInfoResult(ArrayList<KeyInfo> keyInfo) {
            fillAdapter(keyInfo);
        }

        @Override
        public void requestPin() {
            closeDialog(mProgressDialog);
            showPinDialog();
        }

        // Closes any progress dialog before showing the message; finish ends the activity.
        @Override
        public void error(String msg, boolean finish) {
            closeDialog(mProgressDialog);
            showToast(msg, false);
            if (finish)
                finish();
        }

        // A wrong PIN shows the error and opens the PIN dialog again, so the user can retry until
        // they cancel; a right one reconnects.
        @Override
        public void checkPinResult(boolean success, String error) {
            closeDialog(mProgressDialog);
            if (!success) {
                showToast(error, false);
                showPinDialog();
            } else if (mService != null)
                mService.reconnect();
            else
                error(getString(R.string.connection_lost), true);
        }
    };

    /**
     * These three methods exist only to satisfy OnPageChangeListener; page changes need no
     * handling.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Matches peer keys against local sync keys by key id. If both sides agree on private-key
     * presence, the key is marked both. If only the peer has the private key, it is marked
     * computer and offered when its user id matches an account, and marked both otherwise. If only
     * the device has it, it is marked phone. Example: peer has A private and B, device has A
     * public-only and C. A (own account) goes to computer, B has no local match and is offered,
     * and C stays on-device only and is appended.
     */
    final void fillAdapter(ArrayList<KeyInfo> keys) {
        if (keys == null) keys = new ArrayList<KeyInfo>();
        ArrayList<KeyInfo> fromsql = KeyManager.getKeysForSync();
        ArrayList<KeyInfo> foronmobile = new ArrayList<KeyInfo>();
        foronmobile.addAll(fromsql);
        ArrayList<KeyInfo> forcomputer = new ArrayList<KeyInfo>();
        for (KeyInfo key : keys) {
            key.setUserPresent(checkUser(key));
            boolean exist = false;
            for (KeyInfo db : fromsql) {
                if (db.getKeyId().equals(key.getKeyId())) {
                    exist = true;
                    if ((key.getHasPrivate() && db.getHasPrivate())
                            || (!key.getHasPrivate() && !db.getHasPrivate())) {
                        key.setPlacement(KeyInfo.Placement.both);
                    } else if (key.getHasPrivate() && !db.getHasPrivate()) {
                        if (key.getUserPresent()) {
                            key.setPlacement(KeyInfo.Placement.computer);
                            forcomputer.add(key);
                        } else {
                            key.setPlacement(KeyInfo.Placement.both);
                        }
                    } else {
                        key.setPlacement(KeyInfo.Placement.phone);
                    }
                    // Matched local keys are removed, so at the end foronmobile holds only keys
                    // the peer lacks.
                    foronmobile.remove(db);
                }
            }
            if (!exist) {
                forcomputer.add(key);
            }
        }
        // The list passed in is modified and kept as mKeys, so the all-keys tab holds peer keys
        // followed by device-only keys.
        keys.addAll(foronmobile);
        mKeys = keys;
        mAdapter.clear();
        mAdapter.addAll(keys);
        mPhoneAdapter.clear();
        mPhoneAdapter.addAll(foronmobile);
        mCompAdapter.clear();
        mCompAdapter.addAll(forcomputer);
    }

    /**
     * True if any account's email exactly equals the address taken from the key's user id; the
     * loop does not stop at the first match.
     */
    private boolean checkUser(KeyInfo key) {
        boolean exist = false;
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        for (Account account : accounts) {
            if (account.getEmail().equals(getEmail(key.getUserId())))
                exist = true;
        }
        return exist;
    }

    /**
     * Requests one key with hasMoreKeys false, so getKeyResult treats it as the end of a batch and
     * closes the progress dialog.
     */
    protected void getKey(KeyInfo key) {
        log("get key " + key.toString());
        try {
            if (mService != null)
                mService.requestKey(key.getKeyId(), false);
            else
                syncListener.error(getString(R.string.connection_lost), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the key ring by id and sends it. On an exception the progress dialog is closed,
     * since no saveKeyResult will arrive for this key.
     */
    protected void pushKey(KeyInfo key, boolean hasMoreKeys) {
        log("push key " + key.toString());
        try {
            if (mService != null)
                mService.saveKey(KeyManager.exportKeyRing(key.getKeyId()), hasMoreKeys);
            else
                syncListener.error(getString(R.string.connection_lost), true);
        } catch (Exception e) {
            e.printStackTrace();
            closeDialog(mProgressDialog);
        }
    }

    /**
     * The flag is passed as a string because the task takes String parameters; doInBackground
     * parses it back.
     */
    final void importKey(String key, boolean hasMoreKeys) {
        new ImportKeyTask().execute(key, String.valueOf(hasMoreKeys));
    }

    /**
     * The condition is (private key and account) or bulk, because && binds tighter than ||.
     * showImportDialog returns at once when the account is null, so a bulk key with no matching
     * account gets no dialog, toast or reconnect. A lone public key is reported and triggers a
     * reconnect.
     */
    private void continueImporting(Account account, KeyPairInformation pair, boolean isBulk) {
        if (pair == null)
            showToast(getString(R.string.error_key_import), false);
        else if (pair.hasPrivateKey() && account != null || isBulk) {
            showImportDialog(account, pair);
        } else {
            showToast(getString(R.string.public_key_imported), false);
            if (mService != null)
                mService.reconnect();
            else
                syncListener.error(getString(R.string.connection_lost), true);
        }
    }

    /**
     * Imports the key text off the main thread, and only the first ring it yields is considered. A
     * public key is recorded as manually imported. For a private key, the owning account is looked
     * up, and the result is handed to continueImporting on the main thread.
     */
    private class ImportKeyTask extends BackgroundTask<String, Void, KeyPairInformation> {

        /**
         * Both fields are written in doInBackground and read in onPostExecute.
         */
        boolean isBulk;
        Account account = null;

        @Override
        protected KeyPairInformation doInBackground(String... params) {
            if (params.length > 1)
                isBulk = Boolean.parseBoolean(params[1]);
            log("import key");
            KeyPairInformation pair = null;
            KeyPairInformation[] res = KeyManager.importKeyRing(params[0]);
            if (res != null && res.length != 0) {
                KeyPairInformation newKey = res[0];
                if (!newKey.hasPrivateKey()) {
                    QueryHelper.insertKeyState(newKey.getKeyID(),
                            KeyOrigin.MANUALLY_IMPORTED);
                    pair = newKey;
                } else {
                    Account[] accounts = Preferences.getPreferences(SyncActivity.this).getAccounts();
                    for (Account account : accounts) {
                        // The address comes from the first user id only; if several accounts
                        // match, the last one wins.
                        if (account.getEmail().equals(getEmail(newKey.getUserIDs()[0])))
                            this.account = account;
                    }
                    long id = newKey.getKeyID();
                    // With no owning account, only the private part is deleted. If that fails, the
                    // whole key is deleted and null is returned, which onPostExecute reports as an
                    // import error.
                    if (this.account == null) {
                        try {
                            KeyManager.deletePrivateKey(id);
                        } catch (PGPException e) {
                            e.printStackTrace();
                            try {
                                KeyManager.deleteKey(id);
                            } catch (PGPException e2) {
                                e2.printStackTrace();
                            }
                            return null;
                        }
                        QueryHelper.insertKeyState(newKey.getKeyID(),
                                KeyOrigin.MANUALLY_IMPORTED);
                    }
                    // Reloads the key by id, so the returned info reflects any private-part
                    // deletion.
                    pair = KeyManager.getKey(id);
                }
            }
            return pair;
        }

        @Override
        protected void onPostExecute(KeyPairInformation pair) {
            super.onPostExecute(pair);
            continueImporting(account, pair, isBulk);
        }
    }

    /**
     * Keys that arrive while an import dialog is open wait here. HashMap iteration order is
     * unspecified, so they are not served in arrival order.
     */
    private HashMap<KeyPairInformation, Account> keyMap = new HashMap<KeyPairInformation, Account>();
    /**
     * tempKey and tempAccount hold the key shown in the open dialog; the listener reads them when
     * the user answers.
     */
    private boolean keyImportDialogShown = false;
    KeyPairInformation tempKey;
    Account tempAccount;

    /**
     * Opens at most one dialog at a time and queues any other key in keyMap; a null key or account
     * is ignored.
     */
    public void showImportDialog(Account account, KeyPairInformation key) {
        if (key == null || account == null) return;
        if (keyImportDialogShown)
            keyMap.put(key, account);
        else {
            tempAccount = account;
            tempKey = key;
            keyImportDialogShown = true;
            KeyImportDialog.importKey(SyncActivity.this,
                    account.getEmail(),
                    key.getKeyIDHex(),
                    listener);
        }
    }

    private KeyImportDialog.OnPassphraseListener listener = new KeyImportDialog.OnPassphraseListener() {
        @Override
        public boolean onOk(String oldp, String newp) {
            boolean result = false;
            if (KeyManager.checkPassphrase(tempKey.getKeyID(), oldp)) {
                String encrypted = CryptoUtil.encrypt(newp, oldp);
                AppSettings.savePassphrase(Preferences.getPreferences(SyncActivity.this).getAccount(tempAccount.getUuid()),
                        tempKey.getKeyID(), encrypted);
                result = true;
                if (mService != null)
                    mService.reconnect();
                else
                    syncListener.error(getString(R.string.connection_lost), true);
                showNextDialog();
            }
            return result;
        }

        @Override
        public void onCancel() {
            showToast(getString(R.string.import_cancelled), false);
            // If the user refuses to keep the key, then it should be
            // removed.
            try {
                KeyManager.deleteKey(tempKey.getKeyID());
            } catch (PGPException e) {
                e.printStackTrace();
            }
            // Advancing the queue on cancel keeps the remaining keys from staying blocked behind
            // this dialog.
            showNextDialog();
        }
    };

    /**
     * Takes any queued key, removes it and shows its dialog. When the queue is empty, it clears
     * the flag so the next import opens a dialog directly, then reconnects.
     */
    public void showNextDialog() {
        Iterator<KeyPairInformation> iter = keyMap.keySet().iterator();
        if (iter.hasNext()) {
            tempKey = iter.next();
            tempAccount = keyMap.remove(tempKey);
            keyImportDialogShown = true;
            KeyImportDialog.importKey(SyncActivity.this,
                    tempAccount.getEmail(),
                    tempKey.getKeyIDHex(),
                    listener);
        } else {
            keyImportDialogShown = false;
            if (mService != null)
                mService.reconnect();
            else
                syncListener.error(getString(R.string.connection_lost), true);
        }
    }

    private String getEmail(String uid) {
        return uid.contains("<") && uid.contains(">") && !uid.endsWith("<") ? uid.substring(uid.lastIndexOf("<") + 1, uid.lastIndexOf(">")) : uid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_all_to_amc:
                onSyncAllToAMC();
                break;
            case R.id.sync_all_to_pc:
                onSyncAllToPC();
                break;
            default:
                break;
        }
    }

    /**
     * Pushes every local sync key. Only the last has hasMoreKeys false, so with 3 keys the flags
     * are true, true, false and saveKeyResult closes the dialog after the third.
     */
    private void onSyncAllToPC() {
        ArrayList<KeyInfo> phone = KeyManager.getKeysForSync();
        if (phone.size() > 0)
            showDialog(mProgressDialog, DialogType.PROGRESS_DIALOG.name());
        for (int i = 0; i < phone.size(); i++) {
            log("onSyncAllToPC " + phone.get(i).toString());
            pushKey(phone.get(i), i + 1 == phone.size() ? false : true);
        }
    }

    /**
     * Requests only keys marked computer in the last merged list; the last request carries false
     * so that getKeyResult closes the progress dialog.
     */
    private void onSyncAllToAMC() {
        if (mKeys != null) {
            ArrayList<KeyInfo> phone = filterKeys(mKeys, KeyInfo.Placement.computer);
            if (phone.size() > 0)
                showDialog(mProgressDialog, DialogType.PROGRESS_DIALOG.name());
            for (int i = 0; i < phone.size(); i++) {
                log("onSyncAllToAMC " + phone.get(i).toString());
                mService.requestKey(phone.get(i).getKeyId(), phone.size() == i + 1 ? false : true);
            }
        }
    }

    /**
     * Compares by identity, which is sound for enum constants.
     */
    private ArrayList<KeyInfo> filterKeys(ArrayList<KeyInfo> keys, KeyInfo.Placement placement) {
        ArrayList<KeyInfo> filtered = new ArrayList<KeyInfo>();
        for (KeyInfo key : keys) {
            if (key.getPlacement() == placement)
                filtered.add(key);
        }
        return filtered;
    }

    /**
     * The resource id passed to the superclass goes unused, because getView inflates sync_key_item
     * itself.
     */
    class KeysAdapter extends ArrayAdapter<KeyInfo> {

        LayoutInflater mInflater;

        public KeysAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        /**
         * Reuses convertView when given, so every bind must reset the icon, enabled state, tag and
         * listeners for the current item.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View ret = convertView != null ? convertView : mInflater.inflate(
                    R.layout.sync_key_item, parent, false);
            final KeyInfo item = getItem(pos);
            ((TextView) ret.findViewById(R.id.user_id)).setText(item.getUserId());
            ((TextView) ret.findViewById(R.id.key_id)).setText(item.getKeyId());
            ImageButton button = (ImageButton) ret.findViewById(R.id.button);
            // A both key is shown as synced and disabled. A computer key uses a different icon
            // depending on whether its user matches an account. A phone key is enabled only when
            // AppSettings allows sync.
            switch (item.getPlacement()) {
                case both:
                    button.setImageResource(R.drawable.se_synced_key);
                    button.setEnabled(false);
                    ret.setEnabled(false);
                    break;
                case computer:
                    if (item.getUserPresent())
                        button.setImageResource(R.drawable.se_send_key_on_amc);
                    else
                        button.setImageResource(R.drawable.se_send_key_public);
                    button.setEnabled(true);
                    ret.setEnabled(true);
                    break;
                case phone:
                    button.setImageResource(R.drawable.se_send_key_on_pc);
                    button.setEnabled(AppSettings.isSyncAllowed());
                    ret.setEnabled(AppSettings.isSyncAllowed());
                    break;
                default:
                    break;
            }
            // Forwards button taps to the row's click handler; this relies on the button being a
            // direct child of the row view.
            button.setOnClickListener(v -> ((View) v.getParent()).performClick());
            ret.setTag(item);
            // The row's item is read from its tag. A computer key is fetched from the peer and a
            // phone key is pushed alone; a key marked both has no action.
            ret.setOnClickListener(view -> {
                KeyInfo key = (KeyInfo) view.getTag();
                switch (key.getPlacement()) {
                    case computer:
                        showDialog(mProgressDialog, DialogType.PROGRESS_DIALOG.name());
                        getKey(key);
                        break;
                    case phone:
                        showDialog(mProgressDialog, DialogType.PROGRESS_DIALOG.name());
                        pushKey(key, false);
                        break;
                    default:
                        break;
                }
            });
            return ret;
        }
    }

    private void log(String msg) {
        AppLogger.logInfo(TAG, msg);
    }

    /**
     * Builds one ListView per KeyPages entry and binds it to one of the shared adapters, so
     * fillAdapter's updates appear in already-created pages.
     */
    private class KeysPagerAdapter extends PagerAdapter {

        private Context mContext;

        public KeysPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            KeyPages page = KeyPages.values()[position];
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ListView foreground = (ListView) inflater.inflate(page.getViewLayout(), container, false);
            KeysAdapter adapter = null;
            switch (page) {
                case OnDevice:
                    adapter = mPhoneAdapter;
                    break;
                case OnPC:
                    adapter = mCompAdapter;
                    break;
                // The missing break falls into the empty default and has no effect.
                case AllKeys:
                    adapter = mAdapter;
                default:
                    break;
            }
            foreground.setAdapter(adapter);
            container.addView(foreground);
            return foreground;
        }

        /**
         * The legacy View overload delegates to the ViewGroup version.
         */
        @Override
        public Object instantiateItem(View parent, int position) {
            return instantiateItem((ViewGroup) parent, position);
        }

        @Override
        public int getCount() {
            return KeyPages.values().length;
        }

        /**
         * instantiateItem returns the ListView itself as the page key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            KeyPages page = KeyPages.values()[position];
            return mContext.getString(page.getTitleRes());
        }
    }
}
