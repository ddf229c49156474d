/*
 * Settings screen for one mail account, built on a support-library preference fragment.
 * onCreatePreferences loads the Account whose UUID is in the arguments, inflates the preference
 * XML, seeds each control from the account and registers this fragment as click and change
 * listener. Clicks open pickers or other activities, and their answers come back through
 * onActivityResult. Most changes are written straight onto the Account, while the description,
 * folders, receipt, forwarding and reply switches are gathered by saveSettings on pause or after a
 * description edit. A background status request through AccountClient fills the alternative email
 * row, broadcasts the result locally, and can chain into SetEmailClientActivity, whose answer is
 * sent back to the server.
 */
package com.ixderia.secureemail.fragment.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.securecontacts.SecurePackUtils;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.SignupPreferences;
import com.ixderia.secureemail.activity.AccountSetupComposition;
import com.ixderia.secureemail.activity.CredentialsActivity;
import com.ixderia.secureemail.activity.FoldersToDisplayActivity;
import com.ixderia.secureemail.activity.FoldersToSyncActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SetEmailClientActivity;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.model.MessageContentDownload;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileBrowserLauncher;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.UiUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as its own listener for every preference it wires up. Both callbacks dispatch on
 * Keys.valueOf(preference.getKey()), so the key of each wired preference must equal a Keys
 * constant name, or valueOf throws IllegalArgumentException.
 */
public class AccountSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Cast from getActivity in onCreatePreferences, so the fragment only works inside
     * SEMainActivity; it supplies the toasts, the dialogs and the drawer refresh.
     */
    SEMainActivity mActivity;
    /**
     * Request codes for the folder pickers and SetEmailClientActivity. They are matched in
     * onActivityResult, so they must stay distinct.
     */
    private static final int GET_PATH = 0;
    private static final int GET_PATH_ENCRYPTED = 1;
    private static final int UPDATE_EMAIL_CLIENT = 2;
    private EditTextPreference mAccountDescription;
    private Preference mFolder;
    private Preference mFolderEncrypted;
    private Preference mAlternativeEmail;
    private Preference mFoldersToSync;
    /**
     * Enabled only while the account holds cached passphrases, and re-checked right after
     * clearing.
     */
    private Preference mClearCashe;
    private Account mAccount;
    private SwitchPreferenceCompat mSyncContacts;
    private SwitchPreferenceCompat mContactsSyncServer;
    /**
     * This switch and the receipt, forwarding and reply-to-all switches have no change listener;
     * their values reach the account only through saveSettings.
     */
    private SwitchPreferenceCompat mHideAttachmentsNames;
    private SwitchPreferenceCompat mSendReadReceiptAutomatically;
    private SwitchPreferenceCompat mSendDeviceReceiveReceipt;
    private SwitchPreferenceCompat mSoundNotification;
    private SwitchPreferenceCompat mVibrateNotification;
    private SwitchPreferenceCompat mHideSenderWhileForward;
    private SwitchPreferenceCompat mLedNotification;
    private SwitchPreferenceCompat mReplyToAllIfCoupleRecipients;
    private SwitchPreferenceCompat mLedNotificationExtreme;
    private ListPreference mLedColor;
    private SwitchPreferenceCompat mWarnForUntrustedKeys;
    /**
     * Set once the user confirms account deletion. saveSettings then does nothing, so the onPause
     * that follows removal does not write the account back.
     */
    private boolean mRemoving = false;

    /**
     * Built from the account's email and password in onCreatePreferences. It serves both the
     * status fetch and the client update.
     */
    AccountClient mWhmcsHelper;
    /**
     * Both subscriptions are kept so a new request cancels the one still running, and so
     * onDestroyView can drop any pending callback.
     */
    Subscription mSubscriptionSet;
    private Subscription mSubscriptionFetch;
    /**
     * When true, the next successful status fetch opens SetEmailClientActivity and then resets the
     * flag. It starts from the fragment argument and is set again by a click on the alternative
     * email row.
     */
    boolean mIsEmailClientSetup;
    /**
     * Blocks repeated clicks on the alternative email row. Both fetch callbacks clear it, and so
     * does every onActivityResult.
     */
    boolean mIsItemClicked;
    private boolean mIsVerified;
    /**
     * Last summary text and theme attribute id (not a drawable) shown on the alternative email
     * row. Both are also forwarded to SetEmailClientActivity and put in the status broadcast.
     */
    private String mSummary;
    private int icon;
    private String mEmailClient;
    /**
     * Last status from the server. It is null before the first reply and again after a failed
     * fetch, because the error path passes null; handleUpdateEmailClient uses null to refetch
     * instead of opening the client screen.
     */
    BillingTypes.VerificationState mStatus;

    /**
     * Each constant name doubles as a preference key in the XML. Some, such as security_settings,
     * are only used to look up containers for findPreference.
     */
    public enum Keys {
        account_description,
        composition,
        standard_save_folder,
        alternative_email,
        standard_save_folder_encrypted,
        clear_key_in_cache,
        sync_contacts,
        hide_attachments_names,
        account_credentials,
        send_read_receipt_automatically,
        security_settings,
        send_device_receive_receipt,
        saveAccountContactsOnServer,
        folders_to_display,
        interfaceViewType,
        hide_sender_while_forward,
        folders_to_sync,
        syncPrimaryFoldersOnly,
        downloadEmailsInBgState,
        downloadAttachmentsAutomatically,
        addTimestamp,
        useContactsNames,
        replyToAllIfCoupleRecipients,
        soundNotification,
        vibrateNotification,
        ledNotificationExtreme,
        ledNotification,
        ledColor,
        notification,
        warn_for_untrusted_keys
    }

    public AccountSettingsFragment() {

    }

    /**
     * Only the UUID and the flag go into the arguments; the Account itself is read again from
     * Preferences in onCreatePreferences. The account passed in must be non-null, since getUuid is
     * called on it.
     */
    public static AccountSettingsFragment getInstance(Account account, boolean isEmailClientSetup) {
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        args.putBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name(), isEmailClientSetup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected run; they expose the delete
        // action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mActivity = (SEMainActivity) getActivity();
        Bundle bundle = getArguments();
        String accountUuid = bundle.getString(ExtraKey.ACCOUNT_UUID.name());
        mAccount = Preferences.getPreferences(getContext()).getAccount(accountUuid);
        mWhmcsHelper = new AccountClient(mAccount.getEmail(), mAccount.getPassword());
        // Inflation must come before every findPreference below. Each lookup result is
        // dereferenced without a null check, so each key must exist in the XML.
        addPreferencesFromResource(R.xml.account_settings_preferences);
        mAccountDescription = (EditTextPreference) findPreference(Keys.account_description.name());
        mAccountDescription.setSummary(mAccount.getDescription());
        mAccountDescription.setText(mAccount.getDescription());
        mAccountDescription.setOnPreferenceChangeListener(this);
        mFolder = findPreference(Keys.standard_save_folder.name());
        // The summary holds the real path and is the only copy of the chosen folder on this
        // screen. The picker launch and saveSettings read it back and turn it into a virtual path.
        mFolder.setSummary(FileUtil.toRealPath(mAccount.getAttachmentFolder()));
        mFolder.setOnPreferenceClickListener(this);
        mFolderEncrypted = findPreference(Keys.standard_save_folder_encrypted.name());
        mFolderEncrypted.setSummary(FileUtil.toRealPath(mAccount.getEncryptedAttachmentFolder()));
        mFolderEncrypted.setOnPreferenceClickListener(this);
        Preference mCompPref = findPreference(Keys.composition.name());
        mCompPref.setOnPreferenceClickListener(this);
        Preference credentialsPref = findPreference(Keys.account_credentials.name());
        credentialsPref.setSummary(CredentialsActivity.getCredentialsSummary(getContext(), mAccount));
        credentialsPref.setOnPreferenceClickListener(this);
        mClearCashe = findPreference(Keys.clear_key_in_cache.name());
        mClearCashe.setEnabled(mAccount.containsCashedPassphrases());
        mClearCashe.setOnPreferenceClickListener(this);
        mSyncContacts = (SwitchPreferenceCompat) findPreference(Keys.sync_contacts.name());
        // The switch shows Android's automatic-sync flag for the contacts authority on the system
        // account, not a field of the Account object.
        mSyncContacts.setChecked(ContentResolver.getSyncAutomatically(mAccount.getFromAccountManager(mActivity), ContactsContract.AUTHORITY));
        mSyncContacts.setOnPreferenceChangeListener(this);
        mContactsSyncServer = (SwitchPreferenceCompat) findPreference(Keys.saveAccountContactsOnServer.name());
        mContactsSyncServer.setChecked(mAccount.isSaveAccountContactsOnServer());
        mContactsSyncServer.setOnPreferenceChangeListener(this);
        mHideAttachmentsNames = (SwitchPreferenceCompat) findPreference(Keys.hide_attachments_names.name());
        mHideAttachmentsNames.setChecked(mAccount.getHideAttachmentsNames());
        mSendReadReceiptAutomatically = (SwitchPreferenceCompat) findPreference(
                Keys.send_read_receipt_automatically.name());
        mSendReadReceiptAutomatically.setChecked(mAccount.getSendReadReceiptAutomatically());
        // When read receipts are disabled app-wide, the switch is removed and its field nulled.
        // saveSettings checks for null, so the stored account value is then left untouched.
        if (AppSettings.isReadReceiptDisabled()) {
            PreferenceCategory securitySettingsCategory = (PreferenceCategory) findPreference(Keys.security_settings.name());
            securitySettingsCategory.removePreference(mSendReadReceiptAutomatically);
            mSendReadReceiptAutomatically = null;
        }
        mSendDeviceReceiveReceipt = (SwitchPreferenceCompat) findPreference(Keys.send_device_receive_receipt.name());
        mSendDeviceReceiveReceipt.setChecked(mAccount.getSendDeviceReceiveReceipt());
        if (AppSettings.isDeviceReceiptDisabled()) {
            PreferenceCategory securitySettingsCategory = (PreferenceCategory) findPreference(Keys.security_settings.name());
            securitySettingsCategory.removePreference(mSendDeviceReceiveReceipt);
            mSendDeviceReceiveReceipt = null;
        }
        mHideSenderWhileForward = (SwitchPreferenceCompat) findPreference(Keys.hide_sender_while_forward.name());
        mHideSenderWhileForward.setChecked(mAccount.getHideSenderWhileForward());
        // When forwarding-sender is locked, the switch is greyed out, and saveSettings also skips
        // writing it.
        mHideSenderWhileForward.setEnabled(!AppSettings.isForwardSenderLocked());
        mReplyToAllIfCoupleRecipients = (SwitchPreferenceCompat) findPreference(Keys.replyToAllIfCoupleRecipients.name());
        mReplyToAllIfCoupleRecipients.setChecked(mAccount.showReplyToAllIfCoupleRecipients());
        mAlternativeEmail = findPreference(Keys.alternative_email.name());
        mAlternativeEmail.setOnPreferenceClickListener(this);
        // Placeholder "pending" text and icon, shown until a status callback replaces them.
        mSummary = getString(R.string.se_pending_status);
        mAlternativeEmail.setSummary(mSummary);
        icon = R.attr.iconNotificationPending;
        Drawable iconDrawable = UiUtils.getThemeDrawable(getContext(), icon);
        mAlternativeEmail.setIcon(iconDrawable);
        // On a secure OS the row is removed and no status fetch starts, so mIsEmailClientSetup
        // stays false.
        if (DeviceAdminHelper.isSecureOS()) {
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("main");
            prefScreen.removePreference(mAlternativeEmail);
        } else {
            mIsEmailClientSetup = bundle.getBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name(), false);
            checkClientEmailStatus();
        }
        ListPreference interfaceViewPreference = (ListPreference) findPreference(Keys.interfaceViewType.name());
        // One array serves as both entries and values, so the selected value is the display name.
        // The enum ordinal indexes this array, so the array order must follow
        // Account.InterfaceViewType: ordinal 1 picks the second name.
        String[] interfaceViewNames = getResources().getStringArray(R.array.interface_view_names);
        interfaceViewPreference.setEntries(interfaceViewNames);
        interfaceViewPreference.setEntryValues(interfaceViewNames);
        interfaceViewPreference.setValue(interfaceViewNames[mAccount.getInterfaceViewType().ordinal()]);
        interfaceViewPreference.setSummary(interfaceViewNames[mAccount.getInterfaceViewType().ordinal()]);
        interfaceViewPreference.setOnPreferenceChangeListener(this);
        Preference foldersToDisplay = findPreference(Keys.folders_to_display.name());
        foldersToDisplay.setOnPreferenceClickListener(this);
        mFoldersToSync = findPreference(Keys.folders_to_sync.name());
        mFoldersToSync.setOnPreferenceClickListener(this);
        SwitchPreferenceCompat syncPrimaryFolders = (SwitchPreferenceCompat) findPreference(Keys.syncPrimaryFoldersOnly.name());
        syncPrimaryFolders.setChecked(mAccount.isSyncPrimaryFoldersOnly());
        // Folders-to-sync can only be edited when sync is not limited to primary folders. The
        // syncPrimaryFoldersOnly change case keeps this in step.
        mFoldersToSync.setEnabled(!mAccount.isSyncPrimaryFoldersOnly());
        syncPrimaryFolders.setOnPreferenceChangeListener(this);
        ListPreference downloadEmailsInBg = (ListPreference) findPreference(Keys.downloadEmailsInBgState.name());
        // setValueIndex with the ordinal assumes the entry values list MessageContentDownload in
        // declaration order. The change handler parses the chosen value with valueOf, so each
        // value must be an exact constant name.
        downloadEmailsInBg.setEntryValues(MessageContentDownload.getEntryValues());
        downloadEmailsInBg.setEntries(MessageContentDownload.getEntries());
        downloadEmailsInBg.setValueIndex(mAccount.getDownloadEmailsInBg().ordinal());
        downloadEmailsInBg.setSummary(mAccount.getDownloadEmailsInBg().toString());
        downloadEmailsInBg.setOnPreferenceChangeListener(this);
        SwitchPreferenceCompat downloadAttachmentsAutomatically = (SwitchPreferenceCompat) findPreference(Keys.downloadAttachmentsAutomatically.name());
        downloadAttachmentsAutomatically.setChecked(mAccount.isDownloadAttachmentsAutomatically());
        downloadAttachmentsAutomatically.setOnPreferenceChangeListener(this);
        SwitchPreferenceCompat useContactsNames = (SwitchPreferenceCompat) findPreference(Keys.useContactsNames.name());
        useContactsNames.setChecked(mAccount.isUseContactsNames());
        useContactsNames.setOnPreferenceChangeListener(this);
        SwitchPreferenceCompat addTimestamp = (SwitchPreferenceCompat) findPreference(Keys.addTimestamp.name());
        addTimestamp.setChecked(mAccount.isAddTimestamp());
        addTimestamp.setOnPreferenceChangeListener(this);
        mSoundNotification = (SwitchPreferenceCompat) findPreference(Keys.soundNotification.name());
        mSoundNotification.setChecked(mAccount.getSoundNotification());
        mSoundNotification.setOnPreferenceChangeListener(this);
        mVibrateNotification = (SwitchPreferenceCompat) findPreference(Keys.vibrateNotification.name());
        mVibrateNotification.setChecked(mAccount.getVibrateNotification());
        mVibrateNotification.setOnPreferenceChangeListener(this);
        mLedColor = (ListPreference) findPreference(Keys.ledColor.name());
        // Names serve as both entries and values; the stored int color sits at the same index in
        // the parallel led_color_values array. For example, if the account color equals the third
        // int, getIndex returns 2 and the third name is selected and shown.
        mLedColor.setEntries(getResources().getStringArray(R.array.led_color_entries));
        mLedColor.setEntryValues(getResources().getStringArray(R.array.led_color_entries));
        int index = getIndex(mAccount.getLedColor(), getResources().getIntArray(R.array.led_color_values));
        // An account color not found in the array gives -1, which leaves the list with no
        // selection and no summary.
        if (index >= 0) {
            mLedColor.setValueIndex(index);
            mLedColor.setSummary(getResources().getStringArray(R.array.led_color_entries)[index]);
        }
        mLedColor.setOnPreferenceChangeListener(this);
        mLedNotification = (SwitchPreferenceCompat) findPreference(Keys.ledNotification.name());
        mLedNotification.setChecked(mAccount.getLedNotification());
        mLedNotification.setOnPreferenceChangeListener(this);
        mLedNotificationExtreme = (SwitchPreferenceCompat) findPreference(Keys.ledNotificationExtreme.name());
        mLedNotificationExtreme.setChecked(mAccount.getLedNotificationExtreme());
        mLedNotificationExtreme.setOnPreferenceChangeListener(this);
        // This switch is usable only on devices that report a camera flash and whose camera is not
        // disabled by device policy.
        mLedNotificationExtreme.setEnabled(canUseFlashLight());
        SwitchPreferenceCompat notification = (SwitchPreferenceCompat) findPreference(Keys.notification.name());
        notification.setChecked(mAccount.getNotification());
        notification.setOnPreferenceChangeListener(this);
        // With notifications off, every sub-option is greyed out. With notifications on but LED
        // off, only the color list is greyed out. The notification and ledNotification change
        // cases apply the same rules later.
        if (!mAccount.getNotification()) {
            mSoundNotification.setEnabled(false);
            mVibrateNotification.setEnabled(false);
            mLedNotification.setEnabled(false);
            mLedColor.setEnabled(false);
            mLedNotificationExtreme.setEnabled(false);
        } else if (!mAccount.getLedNotification()) {
            mLedColor.setEnabled(false);
        }
        mWarnForUntrustedKeys = (SwitchPreferenceCompat) findPreference(Keys.warn_for_untrusted_keys.name());
        mWarnForUntrustedKeys.setChecked(mAccount.getWarnForUntrustedKeys());
        mWarnForUntrustedKeys.setOnPreferenceChangeListener(this);

    }

    /**
     * Linear search that returns the first index whose int equals val, or -1 when none does.
     */
    private int getIndex(int val, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == val) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search for strings. Each element of names must be non-null because equals is called on
     * it.
     */
    private int getIndex(String name, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any request still running, so its callbacks do not touch preferences after the
        // view is gone.
        if (mSubscriptionFetch != null) {
            mSubscriptionFetch.unsubscribe();
        }
        if (mSubscriptionSet != null) {
            mSubscriptionSet.unsubscribe();
        }
    }

    /**
     * Does nothing on a secure OS. Otherwise it cancels a pending fetch, runs getEmailClientStatus
     * on the io scheduler and handles the reply on the main thread. On success it updates the row
     * and, if mIsEmailClientSetup is set, opens SetEmailClientActivity once. On error it calls
     * updateClientEmailStatus(null, null), which shows the failure text and clears mStatus.
     */
    final void checkClientEmailStatus() {
        if (!SecurePackUtils.isSecureOS(getContext())) {
            if (mSubscriptionFetch != null) {
                mSubscriptionFetch.unsubscribe();
            }
            mSubscriptionFetch = mWhmcsHelper.getEmailClientStatus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            status -> {
                                mIsItemClicked = false;
                                updateClientEmailStatus(status.getStatus(), status.emailClient);
                                if (mIsEmailClientSetup) {
                                    Intent intent = new Intent(mActivity, SetEmailClientActivity.class);
                                    // updateClientEmailStatus has just run, so mEmailClient,
                                    // mSummary, icon and mIsVerified hold the fresh values passed
                                    // here.
                                    intent.putExtra("email_client", mEmailClient);
                                    intent.putExtra("passphrase", mAccount.getPassword());
                                    intent.putExtra("summary", mSummary);
                                    intent.putExtra("status_icon", icon);
                                    intent.putExtra("is_verified", mIsVerified);
                                    startActivityForResult(intent, UPDATE_EMAIL_CLIENT);
                                    // Cleared after launching, so later fetches only refresh the
                                    // row until another click sets the flag again.
                                    mIsEmailClientSetup = false;
                                }
                            },
                            throwable -> {
                                mIsItemClicked = false;
                                updateClientEmailStatus(null, null);
                            }
                    );
        }
    }

    /**
     * Skipped when the fragment is detached or has no activity, because getString, getContext and
     * the preference all need an attached fragment. A null status shows the failure text.
     * Otherwise the status picks the summary and icon, and the verification result is saved in
     * SignupPreferences under the account email. The outcome is then shown on the row and
     * broadcast.
     */
    final void updateClientEmailStatus(BillingTypes.VerificationState status, String emailClient) {
        if (!isDetached() && getActivity() != null) {
            mStatus = status;
            // Reset before the switch, so only the VERIFIED branch leaves it true.
            mIsVerified = false;
            int summaryId = 0;
            if (status == null) {
                summaryId = R.string.status_alternative_email_failed;
                icon = R.attr.iconNotificationError;
            } else {
                // Only updated for a non-null status, so a failed fetch keeps the previously known
                // client.
                mEmailClient = emailClient;
                switch (status) {
                    case NOT_CREATED:
                        summaryId = R.string.status_alternative_email_not_provided;
                        icon = R.attr.iconNotificationError;
                        break;
                    case NOT_VERIFIED:
                        summaryId = R.string.status_alternative_email_pending;
                        icon = R.attr.iconNotificationAttention;
                        break;
                    case VERIFIED:
                        mIsVerified = true;
                        summaryId = R.string.status_alternative_email_verified;
                        icon = R.attr.iconNotificationOkay;
                        break;
                }
                SignupPreferences.getInstance().setEmailClientVerified(mAccount.getEmail(), mIsVerified);
            }
            // String.format fills any format specifiers in the chosen resource with emailClient.
            // Extra arguments are ignored when the resource has none.
            mSummary = String.format(getString(summaryId), emailClient);
            mAlternativeEmail.setSummary(mSummary);
            Drawable iconDrawable = UiUtils.getThemeDrawable(getContext(), icon);
            mAlternativeEmail.setIcon(iconDrawable);
            // The event name is used as the action of a local broadcast, so other components in
            // the process can mirror the status. The extra keys match those sent to
            // SetEmailClientActivity.
            Intent intent = new Intent(AppEvent.SECUREEMAIL_EMAIL_CLIENT_STATUS_CHANGE.name());
            intent.putExtra("email_client", emailClient);
            intent.putExtra("is_verified", mIsVerified);
            intent.putExtra("summary", mSummary);
            intent.putExtra("status_icon", icon);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Does nothing on a secure OS. Otherwise it checks connectivity first. When online it cancels
     * a pending update, sends the new client on the io scheduler and, on success, shows a toast
     * and applies the returned status. On error it shows only a toast and leaves the row
     * unchanged. When offline it hides the keyboard and shows a long toast.
     */
    private void setEmailClient(final String emailClient) {
        if (!SecurePackUtils.isSecureOS(getContext())) {
            NetworkUtils.checkInternetAsync(getContext(), null,
                    new NetworkUtils.InternetCheckListener() {
                        @Override
                        public void onInternetAvailable() {
                            if (mSubscriptionSet != null) {
                                mSubscriptionSet.unsubscribe();
                            }
                            mSubscriptionSet = mWhmcsHelper.updateEmailClient(emailClient)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            status -> {
                                                String mesg = getString(R.string.toast_email_client_success, emailClient);
                                                mActivity.showToast(mesg);
                                                updateClientEmailStatus(status.getStatus(), status.emailClient);
                                            },
                                            throwable -> {
                                                mActivity.showToast(getString(R.string.toast_email_client_error));
                                            }
                                    );
                        }

                        @Override
                        public void onInternetUnavailable() {
                            KeyboardUtils.hideKeyboard(mActivity);
                            Toast.makeText(mActivity, R.string.no_internet_connection_available, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Ignored while a previous click is still pending. With no known status it shows a "fetching"
     * toast and only refetches. With a status it sets both flags, so the refetch opens
     * SetEmailClientActivity. Without a connection it shows a toast and does nothing else.
     */
    private void handleUpdateEmailClient() {
        NetworkUtils.checkInternetAsync(getContext(), null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetAvailable() {
                if (!mIsItemClicked) {
                    if (mStatus == null) {
                        mActivity.showToast(getString(R.string.fetching_status), true);
                    } else {
                        mIsEmailClientSetup = true;
                        mIsItemClicked = true;
                    }
                    checkClientEmailStatus();
                }
            }

            @Override
            public void onInternetUnavailable() {
                mActivity.showToast(getString(R.string.no_internet_connection_available), true);
            }
        });
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean preferenceFound = true;
        switch (Keys.valueOf(preference.getKey())) {
            case standard_save_folder: {
                // The summary's real path is turned back into a virtual path to serve as the
                // picker's start directory. The choice returns in onActivityResult under GET_PATH.
                startFileBrowser(GET_PATH, FileUtil.toVirtualPath(mFolder.getSummary().toString()));
                break;
            }
            case standard_save_folder_encrypted: {
                startFileBrowser(GET_PATH_ENCRYPTED, FileUtil.toVirtualPath(mFolderEncrypted.getSummary().toString()));
                break;
            }
            case composition: {
                onCompositionSettings();
                break;
            }
            case clear_key_in_cache: {
                // The cache is re-queried after clearing, so the button greys out once nothing is
                // left.
                mAccount.clearPassphraseCashe();
                mClearCashe.setEnabled(mAccount.containsCashedPassphrases());
                mActivity.showToast(getString(R.string.passphrase_successfuly_cleared), true);
                break;
            }
            case alternative_email: {
                handleUpdateEmailClient();
                break;
            }
            case account_credentials: {
                // Open credentials
                CredentialsActivity.showCredentials(mActivity, mAccount);
                break;
            }
            case folders_to_display: {
                FoldersToDisplayActivity.select(mActivity, mAccount);
                break;
            }
            case folders_to_sync: {
                FoldersToSyncActivity.select(mActivity, mAccount);
                break;
            }
            default:
                preferenceFound = false;
        }
        return preferenceFound;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object object) {
        boolean preferenceFound = true;
        switch (Keys.valueOf(preference.getKey())) {
            case account_description: {
                String newDescription = object.toString();
                // An empty description is rejected with a toast, and false keeps the old text.
                if (newDescription.isEmpty()) {
                    Toast.makeText(mActivity, R.string.account_name_error, Toast.LENGTH_SHORT).show();
                    preferenceFound = false;
                } else {
                    mAccountDescription.setSummary(newDescription);
                    mAccountDescription.setText(newDescription);
                    // Writes the description at once. saveSettings also saves every other gathered
                    // field at the same time.
                    saveSettings();
                }
                break;
            }
            case interfaceViewType: {
                String newInterfaceView = object.toString();
                preference.setSummary(newInterfaceView);
                // Entries and values are the same names, so the index found equals the enum
                // ordinal. Choosing the second name gives index 1 and
                // Account.InterfaceViewType.values()[1]. The drawer is then refreshed.
                int index = ((ListPreference) preference).findIndexOfValue(newInterfaceView);
                mAccount.setInterfaceViewType(Account.InterfaceViewType.values()[index]);
                mActivity.updateDrawer();
                break;
            }
            case syncPrimaryFoldersOnly: {
                mAccount.setSyncPrimaryFoldersOnly((boolean) object
                );
                mFoldersToSync.setEnabled(!mAccount.isSyncPrimaryFoldersOnly());
                break;
            }
            case downloadEmailsInBgState: {
                // valueOf needs the exact constant name, which the list's entry values supply.
                MessageContentDownload downloadState = MessageContentDownload.valueOf(object.toString());
                preference.setSummary(downloadState.toString());
                mAccount.setDownloadEmailsInBg(downloadState);
                break;
            }
            case downloadAttachmentsAutomatically: {
                mAccount.setDownloadAttachmentsAutomatically((boolean) object
                );
                break;
            }
            case addTimestamp: {
                mAccount.setAddTimestamp((boolean) object);
                break;
            }
            case useContactsNames: {
                mAccount.setUseContactsNames((boolean) object);
                break;
            }
            case soundNotification: {
                mAccount.setSoundNotification((boolean) object);
                break;
            }
            case vibrateNotification: {
                mAccount.setVibrateNotification((boolean) object);
                break;
            }
            case ledNotificationExtreme: {
                boolean ledNotificationExtreme =  (boolean) object;
                // Enabling on a device without a usable flash shows a toast and leaves the account
                // value unchanged. The switch is unchecked 90 ms later because the listener
                // returns true, and the preference would otherwise reapply the checked state after
                // this method returns.
                if (ledNotificationExtreme) {
                    if (canUseFlashLight()) {
                        mAccount.setLedNotificationExtreme(ledNotificationExtreme);
                    } else {
                        Toast.makeText(getContext(), R.string.light_flash_missing_device, Toast.LENGTH_SHORT).show();
                        getView().postDelayed(() -> {
                            ((SwitchPreferenceCompat) preference).setChecked(false);
                        }, 90);
                    }
                } else {
                    mAccount.setLedNotificationExtreme((boolean) object);
                }
                break;
            }
            case ledColor: {
                // The chosen name is mapped to its index in the entries, then to the int at the
                // same index in the values. Choosing the first entry gives index 0 and the first
                // color int. An unknown name gives -1 and changes nothing.
                int ledColor = getIndex((String) object, getResources().getStringArray(R.array.led_color_entries));
                if (ledColor >= 0) {
                    mAccount.setLedColor(getResources().getIntArray(R.array.led_color_values)[ledColor]);
                    preference.setSummary(getResources().getStringArray(R.array.led_color_entries)[ledColor]);
                }
                break;
            }
            case ledNotification: {
                mAccount.setLedNotification((boolean) object);
                // The LED color follows this switch, and the flash option also needs hardware and
                // policy support.
                mLedColor.setEnabled((Boolean) object);
                mLedNotificationExtreme.setEnabled(((Boolean) object) && canUseFlashLight());
                break;
            }
            case notification: {
                // Follows the same enabling rules as onCreatePreferences: the LED color also
                // depends on the current LED switch, and the flash option depends on
                // canUseFlashLight.
                mSoundNotification.setEnabled((Boolean) object);
                mVibrateNotification.setEnabled((Boolean) object);
                mLedNotification.setEnabled((Boolean) object);
                mLedColor.setEnabled(((Boolean) object) && mLedNotification.isChecked());
                mLedNotificationExtreme.setEnabled(((Boolean) object) && canUseFlashLight());
                mAccount.setNotification((boolean) object);
                break;
            }
            case warn_for_untrusted_keys: {
                boolean warnForUnstrustedKeys = (boolean) object;
                // Turning the warning on takes effect at once. Turning it off needs confirmation:
                // the switch already shows off, so the negative choice or cancelling restores both
                // the account value and the switch to on, and only the positive choice stores
                // false.
                if (warnForUnstrustedKeys) {
                    mAccount.setWarnForUntrustedKeys(true);
                } else {
                    NewAlertDialog.Action showDialogAction = () -> {
                        mAccount.setWarnForUntrustedKeys(true);
                        mWarnForUntrustedKeys.setChecked(true);
                    };
                    NewAlertDialog dialog = YesNoDialog
                            .newInstance(
                                    R.string.account_settings_warn_for_untrusted_keys_dialog_title,
                                    R.string.account_settings_warn_for_untrusted_keys_dialog_message)
                            .onPositiveClick(() -> {
                                mAccount.setWarnForUntrustedKeys(false);
                            })
                            .onCancelled(showDialogAction)
                            .onNegativeClick(showDialogAction);
                    mActivity.showDialog(dialog, DialogType.YES_NO_DIALOG.name());
                }
                break;
            }
            case sync_contacts: {
                setSyncContacts((boolean) object);
                break;
            }
            case saveAccountContactsOnServer: {
                setSaveContactsOnServer((boolean) object);
                break;
            }
            default:
                preferenceFound = false;

        }
        return preferenceFound;
    }

    /**
     * Collects the controls that have no change listener, plus the description and both folder
     * summaries, and saves the account. It runs on pause and after a description edit, and stops
     * once removal is confirmed. Removed receipt switches are skipped through their null fields,
     * and the forwarding switch is skipped while locked.
     */
    private void saveSettings() {
        if (!mRemoving ) {
            mAccount.setDescription(mAccountDescription.getText());
            mAccount.setEncryptedAttachmentFolder(FileUtil.toVirtualPath(mFolderEncrypted.getSummary().toString()));
            mAccount.setAttachmentFolder(FileUtil.toVirtualPath(mFolder.getSummary().toString()));
            mAccount.setHideAttachmentsNames(mHideAttachmentsNames.isChecked());
            if (mSendReadReceiptAutomatically != null) {
                mAccount.setSendReadReceiptAutomatically(mSendReadReceiptAutomatically.isChecked());
            }
            if (mSendDeviceReceiveReceipt != null) {
                mAccount.setSendDeviceReceiveReceipt(mSendDeviceReceiveReceipt.isChecked());
            }
            if (!AppSettings.isForwardSenderLocked()) {
                mAccount.setHideSenderWhileForward(mHideSenderWhileForward.isChecked());
            }
            mAccount.setShowReplyToAllIfCoupleRecipients(mReplyToAllIfCoupleRecipients.isChecked());
            mAccount.save(Preferences.getPreferences(mActivity));
        }
    }

    /**
     * Turning server storage off asks first. The positive choice stores and saves false, while the
     * negative choice or cancelling re-checks the switch. Turning it on stores and saves at once.
     */
    private void setSaveContactsOnServer(boolean isSaveContactsOnServer) {
        if (!isSaveContactsOnServer) {
            NewAlertDialog dialog = YesNoDialog.newInstance(R.string.settings_contacts_sync_label, R.string.settings_contacts_sync_confirm)
                    .onPositiveClick(() -> {
                        mAccount.setSaveAccountContactsOnServer(false);
                        mAccount.save(Preferences.getPreferences(getContext()));
                    })
                    .onNegativeClick(() -> {
                        mContactsSyncServer.setChecked(true);
                    })
                    .onCancelled(() -> {
                        mContactsSyncServer.setChecked(true);
                    });
            mActivity.showDialog(dialog, DialogType.ERROR_DIALOG.name());
        } else {
            mAccount.setSaveAccountContactsOnServer(true);
            mAccount.save(Preferences.getPreferences(getContext()));
        }
    }

    /**
     * Turning contact sync off asks first. The positive choice turns off automatic contacts sync
     * for the system account and deletes that account's contacts from the device. The negative
     * choice or cancelling re-checks the switch. Turning it on just re-enables automatic sync.
     */
    private void setSyncContacts(Boolean newValue) {
        boolean accountContactSyncStatus = newValue;
        if (!accountContactSyncStatus) {
            NewAlertDialog dialog = YesNoDialog.newInstance(R.string.account_settings_contact_sync_label,
                    R.string.sync_contacts_message, R.string.disable, R.string.cancel)
                    .onPositiveClick(() -> {
                        android.accounts.Account android_account = mAccount.getFromAccountManager(mActivity);
                        ContentResolver.setSyncAutomatically(android_account, ContactsContract.AUTHORITY, accountContactSyncStatus);
                        DeviceContactsUtils.deleteAllContactsFromDevice(mActivity, android_account);
                    })
                    .onCancelled(() -> {
                        mSyncContacts.setChecked(true);
                    })
                    .onNegativeClick(() -> {
                        mSyncContacts.setChecked(true);
                    });
            mActivity.showDialog(dialog, DialogType.ERROR_DIALOG.name());
        } else {
            android.accounts.Account android_account = mAccount.getFromAccountManager(mActivity);
            ContentResolver.setSyncAutomatically(android_account, ContactsContract.AUTHORITY, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paints the list with the theme's screen background attribute, passing -1 as the default
        // color.
        view.setBackgroundColor(UiUtils.getThemeColor(mActivity, R.attr.screenBackground, -1));
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Saving before super.onPause keeps the gathered fields whenever the user leaves this
        // screen.
        saveSettings();
        super.onPause();
    }

    private void onCompositionSettings() {
        AccountSetupComposition.actionEditCompositionSettings(mActivity, mAccount);
    }

    /**
     * The fragment is passed so the picker's result reaches this fragment's onActivityResult with
     * the given request code.
     */
    private void startFileBrowser(int request, String current_dir) {
        FileBrowserLauncher.launchPicker(this, request, current_dir);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results with data are applied. mIsItemClicked is cleared in every case, so the
        // alternative email row can be clicked again after SetEmailClientActivity returns by any
        // route.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case GET_PATH:
                    try {
                        // A NullPointerException while reading or converting the path is logged,
                        // and the old summary stays in place.
                        String FilePath = data.getStringExtra("com.ixderia.filebrowser.dir_path");
                        mFolder.setSummary(FileUtil.toRealPath(FilePath));
                    } catch (NullPointerException e) {
                        AppLogger.logError(e);
                    }
                    break;
                case GET_PATH_ENCRYPTED:
                    try {
                        String FilePath = data.getStringExtra("com.ixderia.filebrowser.dir_path");
                        mFolderEncrypted.setSummary(FileUtil.toRealPath(FilePath));
                    } catch (NullPointerException e) {
                        AppLogger.logError(e);
                    }
                    break;
                case UPDATE_EMAIL_CLIENT:
                    // A null client means nothing was chosen. Otherwise the new client is sent to
                    // the server through setEmailClient.
                    String emailClient = data.getStringExtra("email_client");
                    if (emailClient != null) {
                        setEmailClient(emailClient);
                    }
                    break;
            }
        }
        mIsItemClicked = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the host activity's unrelated actions and shows delete. Each id must exist in the
        // inflated menu, since findItem results are used without a null check.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.delete).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.delete: {
                removeAccount();
                ret = true;
                break;
            }
            default: {
                // Unhandled items are passed to the default handling.
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    /**
     * Asks for confirmation first. The positive choice sets mRemoving before removing the account,
     * so the later onPause save is skipped.
     */
    private void removeAccount() {
        NewAlertDialog dialog = YesNoDialog.newInstance(R.string.account_delete_dlg_title, R.string.account_delete_dlg)
                .onPositiveClick(() -> {
                    mRemoving = true;
                    mAccount.removeFromAccountManager(mActivity);
                });
        mActivity.showDialog(dialog, DialogType.DELETE_ACCOUNT.name());
    }

    /**
     * Needs the camera-flash system feature, and the camera must not be disabled by device policy.
     * Passing null to getCameraDisabled asks about all active admins.
     */
    private boolean canUseFlashLight() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && !((DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null);
    }
}
