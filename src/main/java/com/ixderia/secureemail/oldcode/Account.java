/*
 * Holds one mail account's settings in memory and stores them in shared preferences under keys
 * that start with the account UUID, so several accounts can share one preference file. A new
 * account gets its defaults from the Context constructor; a stored one is read back through
 * loadAccount. save writes every field back and, on the first save, adds the UUID to the
 * comma-separated "accountUuids" list and gives the account a number. Identities are kept as
 * indexed key groups, and the first group supplies the name, email and signature. The class also
 * links the account to an AccountManager entry that holds its encrypted password and sync
 * switches, builds Exchange service clients, keeps a time-limited in-memory passphrase cache, and
 * exports or imports settings as a serialized map file.
 */
package com.ixderia.secureemail.oldcode;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.MessageContentDownload;
import com.ixderia.secureemail.model.StoreInCasheProperties;
import com.ixderia.secureemail.oldcode.helper.Utility;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.service.DownloadingMessagesService;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.CryptoUtil;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Account {
    /**
     * Sync authority passed to ContentResolver in saveToAccountManager and turnOnAutoSync, next to
     * the contacts authority.
     */
    public static final String AUTHORITY = "com.ixderia.secureemail";

    private static final String IDENTITY_NAME_KEY = "name";
    private static final String IDENTITY_DESCRIPTION_KEY = "description";
    private static final String IDENTITY_EMAIL_KEY = "email";

    /**
     * 1000 * 60 * 2 = 120000 ms; syncDelayed uses it as the shortest gap allowed between two inbox
     * syncs.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Stored by ordinal under ".interfaceViewType", and loadAccount turns the stored int back into
     * a constant with values()[...], so reordering or removing constants changes what saved values
     * mean.
     */
    public enum InterfaceViewType {
        THREADED_VIEW,
        SEPARATED_FOLDERS,
        CHAT_VIEW,
    }

    /**
     * Index 0 is the primary identity behind getName, getEmail and the signature accessors; both
     * constructors leave at least one entry here, because loadIdentities adds a fallback when
     * nothing is stored.
     */
    private List<Identity> identities;
    /**
     * Every preference key of this account is this value followed by a suffix such as
     * ".description", so it must stay fixed for the account's life.
     */
    private final String mUuid;
    private String mAlwaysBcc;

    private boolean mPreferedReadReceipt;
    private boolean mPreferedDeliveryReceipt;
    private boolean mPreferedDeliveryDevice;
    private boolean mSendReadReceiptAutomatically;
    private boolean mSendDeviceReceiveReceipt;
    /**
     * -1 on a newly constructed account until the first save assigns the lowest free number.
     */
    private int mAccountNumber;
    private String mDescription;
    private String mAttachmentFolder = TempPaths.Paths.downloadsDir;
    private String mEncryptedAttachmentFolder = TempPaths.Paths.downloadsDir;
    /**
     * Cache lifetime in milliseconds, measured from mLastPassPhraseEnter; 0 means passphrases are
     * not kept, and -1 means cached passphrases never expire.
     */
    private int mTimeToStoreInCashe;
    /**
     * Maps key ID to passphrase in memory only; neither save nor getPrefs writes it, so it is
     * empty after every construction.
     */
    private HashMap<Long, String> mCashedPassphrase = new HashMap<Long, String>();
    private int mPreferedMessageFormat;
    private boolean mHideAttachmentsNames;
    private long mDefaultKeyId;
    private long mLastSync;
    /**
     * Time of the last setPassphraseToCache call, which starts the cache window for all entries;
     * it is not persisted and is 0 after construction.
     */
    private long mLastPassPhraseEnter;
    private long mInboxLastSync;
    private boolean mHideSenderWhileForward;

    private String mUsername = "";
    private String mUrl = "";
    /**
     * -1 until setId stores a value; setId writes it to preferences at once rather than waiting
     * for save.
     */
    private long mId = -1;
    private boolean mIsAutodiscover;
    private boolean mTipsShown;

    private boolean mIsFirstLaunch = true;
    private boolean mSyncPrimaryFoldersOnly;

    private MessageContentDownload mDownloadEmailsInBg;
    private boolean mDownloadAttachmentsAutomatically;
    private boolean mAddTimestamp;
    private boolean mUseContactsNames;
    /**
     * Milliseconds; the default 5 * 60 * 1000 = 300000 matches the fallback that loadAccount uses.
     */
    private long mSyncInterval;
    private boolean mReplyToAllIfCoupleRecipients;
    private InterfaceViewType mInterfaceViewType;

    private String mPhotoUri;
    private boolean mPhotoSavedOnServer;

    private boolean mIsSaveAccountToServer;

    private boolean mSuspended;

    private boolean mNotification;
    private boolean mSoundNotification;
    private boolean mVibrateNotification;
    private boolean mLedNotification;
    private boolean mLedNotificationExtreme;
    private int mLedColor;

    private boolean mWarnForUntrustedKeys;

    /**
     * Serializes loadAccount, save and delete; the other setters change fields without taking it.
     */
    private final Object mLock = new Object();
    /**
     * Set by delete so that later save and loadAccount calls return without touching preferences.
     */
    private boolean mRemoved = false;

    /**
     * Builds a brand-new account with a random UUID and defaults; nothing is written until save
     * runs, which also replaces the -1 account number.
     */
    protected Account(Context context) {
        mUuid = UUID.randomUUID().toString();
        mAccountNumber = -1;
        mTimeToStoreInCashe = 0;
        // The format is kept as a plain int ordinal, the same form save and loadAccount use.
        mPreferedMessageFormat = JwsMessageInfo.MessageFormat.PLAIN.ordinal();
        identities = new ArrayList<Identity>();
        mHideAttachmentsNames = true;
        mPreferedReadReceipt = false;
        mPreferedDeliveryReceipt = false;
        mPreferedDeliveryDevice = false;
        mSendReadReceiptAutomatically = false;
        mHideSenderWhileForward = false;
        mSendDeviceReceiveReceipt = true;
        mSyncPrimaryFoldersOnly = true;

        mAddTimestamp = true;
        mUseContactsNames = true;

        mDownloadEmailsInBg = MessageContentDownload.ALWAYS;
        mDownloadAttachmentsAutomatically = true;

        mIsSaveAccountToServer = true;

        mReplyToAllIfCoupleRecipients = true;
        mSuspended = false;
        mInterfaceViewType = InterfaceViewType.CHAT_VIEW;
        mPhotoSavedOnServer = true;

        mSoundNotification = true;
        mVibrateNotification = true;
        mLedNotificationExtreme = false;
        mLedNotification = true;
        mLedColor = Color.WHITE;
        mNotification = true;

        // The single default identity has a signature and description but no name or email yet;
        // those come later through setName and setEmail.
        Identity identity = new Identity();
        identity.setSignatureUse(true);
        // The default signature text depends on whether DeviceAdminHelper reports a secure OS;
        // both come from string resources.
        if (DeviceAdminHelper.isSecureOS()) {
            identity.setSignature(context.getString(R.string.default_signature_secureos));
        } else {
            identity.setSignature(context.getString(R.string.default_signature));
        }
        identity.setDescription(context.getString(R.string.default_identity_description));
        identities.add(identity);

        mDefaultKeyId = 0L;
        mLastSync = 0L;
        mSyncInterval = 5 * 60 * 1000L;
        mWarnForUntrustedKeys = true;
    }

    /**
     * Rebuilds an account that was saved before: the UUID picks its keys and loadAccount fills
     * every field from them.
     */
    protected Account(Preferences preferences, String uuid) {
        this.mUuid = uuid;
        loadAccount(preferences);
    }

    /**
     * Reads each field from this account's keys and falls back to a default when a key is missing;
     * most defaults match the new-account constructor. It does nothing once the account is
     * removed. mAlwaysBcc and mHideAttachmentsNames fall back to their current field values: null
     * and false when called from the stored-account constructor, and the earlier values when
     * reloading after an import.
     */
    private void loadAccount(Preferences preferences) {
        synchronized (mLock) {
            if (mRemoved) {
                return;
            }
            SharedPreferences prefs = preferences.getPreferences();

            // Defaults to null here so that the check after the identities are loaded can fill it
            // from the primary email.
            mDescription = prefs.getString(mUuid + ".description", null);
            mAlwaysBcc = prefs.getString(mUuid + ".alwaysBcc", mAlwaysBcc);
            mAttachmentFolder = prefs.getString(mUuid + ".attachmentFolder", TempPaths.Paths.downloadsDir);
            mEncryptedAttachmentFolder = prefs.getString(mUuid + ".encryptedAttachmentFolder", TempPaths.Paths.downloadsDir);

            mIsFirstLaunch = prefs.getBoolean(mUuid + ".isFirstLaunch", true);

            mHideAttachmentsNames = prefs.getBoolean(mUuid + ".hideAttachmentsNames", mHideAttachmentsNames);
            mPreferedMessageFormat = prefs.getInt(mUuid + ".preferedMessageFormat", JwsMessageInfo.MessageFormat.PLAIN.ordinal());

            // A missing number reads as 0, unlike the -1 a new in-memory account starts with.
            mAccountNumber = prefs.getInt(mUuid + ".accountNumber", 0);
            mDefaultKeyId = prefs.getLong(mUuid + ".defaultKeyId", 0L);
            // Must run before the description fallback below, because getEmail reads
            // identities.get(0).
            identities = loadIdentities(prefs);

            mTimeToStoreInCashe = prefs.getInt(mUuid + ".timeToStoreInCashe", 0);

            mPreferedReadReceipt = prefs.getBoolean(mUuid + ".preferedReadReceipt", false);
            mPreferedDeliveryReceipt = prefs.getBoolean(mUuid + ".preferedDeliveryReceipt", false);
            mPreferedDeliveryDevice = prefs.getBoolean(mUuid + ".preferedDeliveryDevice", false);

            mId = prefs.getLong(mUuid + ".exId", -1);

            mUsername = prefs.getString(mUuid + ".exUsername", "");
            mUrl = prefs.getString(mUuid + ".exUrl", "");

            mIsAutodiscover = prefs.getBoolean(mUuid + ".isAutodiscover", true);

            mLastSync = prefs.getLong(mUuid + ".lastSync", 0);
            mInboxLastSync = prefs.getLong(mUuid + ".inboxLastSync", 0);
            mSyncInterval = prefs.getLong(mUuid + ".syncInterval", 5 * 60 * 1000L);

            mSendReadReceiptAutomatically = prefs.getBoolean(mUuid + ".sendReadReceiptAutomatically", false);

            mSendDeviceReceiveReceipt = prefs.getBoolean(mUuid + ".sendDeviceReceiveReceipt", true);
            mHideSenderWhileForward = prefs.getBoolean(mUuid + ".hideSenderWhileForward", false);

            mIsSaveAccountToServer = prefs.getBoolean(mUuid + ".isSaveAccountToServer", true);

            // The stored int indexes values() directly; a value outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            mInterfaceViewType = InterfaceViewType.values()[prefs.getInt(mUuid + ".interfaceViewType", InterfaceViewType.CHAT_VIEW.ordinal())];

            // An account with no stored description shows its primary email instead, which may
            // itself be null if no identity has an email.
            if (mDescription == null) {
                mDescription = getEmail();
            }

            mTipsShown = prefs.getBoolean(mUuid + ".isTipsShown", false);
            mSyncPrimaryFoldersOnly = prefs.getBoolean(mUuid + ".syncPrimaryFoldersOnly", true);

            // As with the view type, the stored ordinal must be a valid index into
            // MessageContentDownload.values().
            mDownloadEmailsInBg = MessageContentDownload.values()[prefs.getInt(mUuid + ".downloadEmailsInBg", MessageContentDownload.ALWAYS.ordinal())];
            mDownloadAttachmentsAutomatically = prefs.getBoolean(mUuid + ".downloadAttachmentsAutomatically", true);

            mPhotoUri = prefs.getString(mUuid + ".photoPath", "");
            mPhotoSavedOnServer = prefs.getBoolean(mUuid + ".photoSavedOnServer", true);

            mAddTimestamp = prefs.getBoolean(mUuid + ".addTimestamp", true);
            mUseContactsNames = prefs.getBoolean(mUuid + ".useContactsNames", true);
            mReplyToAllIfCoupleRecipients = prefs.getBoolean(mUuid + ".replyToAllIfCoupleRecipients", true);

            mSuspended = prefs.getBoolean(mUuid + ".suspended", false);

            mSoundNotification = prefs.getBoolean(mUuid + ".soundNotification", true);
            mVibrateNotification = prefs.getBoolean(mUuid + ".vibrateNotification", true);
            mLedNotificationExtreme = prefs.getBoolean(mUuid + ".ledNotificationExtreme", false);
            mLedNotification = prefs.getBoolean(mUuid + ".ledNotification", true);
            mLedColor = prefs.getInt(mUuid + ".ledColor", Color.WHITE);
            mNotification = prefs.getBoolean(mUuid + ".notification", true);

            mWarnForUntrustedKeys = prefs.getBoolean(mUuid + ".warnForUntrustedKeys", true);
        }
    }

    /**
     * Marks the account removed before anything else, so a later save or load on this object is a
     * no-op. It then drops the UUID from "accountUuids", removes the listed per-account keys and
     * every indexed identity group, and commits all of it in one synchronous write.
     */
    protected void delete(Preferences preferences) {
        synchronized (mLock) {
            mRemoved = true;

            // Splitting an empty list gives one empty token, which never equals the UUID, so an
            // empty list is left as it is.
            String[] uuids = preferences.getPreferences().getString("accountUuids", "").split(",");
            List<String> newUuids = new ArrayList<String>(uuids.length);
            for (String uuid : uuids) {
                if (!uuid.equals(mUuid)) {
                    newUuids.add(uuid);
                }
            }

            SharedPreferences.Editor editor = preferences.getPreferences().edit();
            // The list is rewritten only when at least one token matched, so a UUID that was never
            // registered leaves "accountUuids" untouched.
            if (newUuids.size() < uuids.length) {
                editor.putString("accountUuids", Utility.combine(newUuids.toArray(), ','));
            }

            editor.remove(mUuid + ".storeUri");
            editor.remove(mUuid + ".localStoreUri");
            editor.remove(mUuid + ".transportUri");

            editor.remove(mUuid + ".description");
            editor.remove(mUuid + ".name");
            editor.remove(mUuid + ".email");

            editor.remove(mUuid + ".alwaysBcc");
            editor.remove(mUuid + ".accountNumber");
            editor.remove(mUuid + ".timeToStoreInCashe");

            editor.remove(mUuid + ".exId");
            editor.remove(mUuid + ".exUsername");
            editor.remove(mUuid + ".exPassword");
            editor.remove(mUuid + ".exDomain");
            editor.remove(mUuid + ".exUrl");
            editor.remove(mUuid + ".isExchange");

            editor.remove(mUuid + ".attachmentFolder");
            editor.remove(mUuid + ".encryptedAttachmentFolder");

            editor.remove(mUuid + ".isFirstLaunch");

            editor.remove(mUuid + ".preferedMessageFormat");
            editor.remove(mUuid + ".hideAttachmentsNames");

            editor.remove(mUuid + ".defaultKeyId");

            editor.remove(mUuid + ".lastSync");
            editor.remove(mUuid + ".syncInterval");

            editor.remove(mUuid + ".preferedReadReceipt");
            editor.remove(mUuid + ".sendReadReceiptAutomatically");
            editor.remove(mUuid + ".isAutodiscover");
            editor.remove(mUuid + ".isTipsShown");
            editor.remove(mUuid + ".isSaveAccountToServer");

            editor.remove(mUuid + ".syncPrimaryFoldersOnly");

            editor.remove(mUuid + ".downloadEmailsInBg");
            editor.remove(mUuid + ".downloadAttachmentsAutomatically");
            editor.remove(mUuid + ".periodicSync");

            editor.remove(mUuid + ".photoPath");
            editor.remove(mUuid + ".photoSavedOnServer");
            editor.remove(mUuid + ".addTimestamp");
            editor.remove(mUuid + ".useContactsNames");
            editor.remove(mUuid + ".replyToAllIfCoupleRecipients");

            editor.remove(mUuid + ".soundNotification");
            editor.remove(mUuid + ".vibrateNotification");
            editor.remove(mUuid + ".ledNotificationExtreme");
            editor.remove(mUuid + ".ledNotification");
            editor.remove(mUuid + ".ledColor");
            editor.remove(mUuid + ".notification");

            editor.remove(mUuid + ".warnForUntrustedKeys");

            // deleteIdentities reads the committed preferences to find how many indexed groups
            // exist; its removals join the same editor and take effect in this one commit.
            deleteIdentities(preferences.getPreferences(), editor);
            editor.commit();
        }
    }

    /**
     * Sorts the caller's list in place, then walks it while each number is at most one above the
     * last one kept. Example: [3, 0, 1] sorts to [0, 1, 3]; 0 and 1 are kept, 3 > 1 + 1 stops the
     * walk, and 2 is returned. [] returns 0, and duplicates such as [0, 0, 1] give 2.
     */
    public static int findNewAccountNumber(List<Integer> accountNumbers) {
        int newAccountNumber = -1;

        Collections.sort(accountNumbers);
        for (int accountNumber : accountNumbers) {
            if (accountNumber > newAccountNumber + 1) {
                break;
            }
            newAccountNumber = accountNumber;
        }
        newAccountNumber++;
        return newAccountNumber;
    }

    /**
     * Writes every persisted field and all identity groups into one editor and commits it
     * synchronously while holding mLock; it does nothing once the account is removed. A UUID
     * missing from "accountUuids" marks the first save, which also picks the account number and
     * registers the UUID.
     */
    public void save(Preferences preferences) {
        synchronized (mLock) {
            if (mRemoved) {
                return;
            }

            SharedPreferences.Editor editor = preferences.getPreferences().edit();

            if (!preferences.getPreferences().getString("accountUuids", "").contains(mUuid)) {
                /*
                 * A new account gets the lowest account number not yet in use: the existing
                 * numbers are sorted and the first gap is taken. mAccountNumber starts as -1
                 * on a newly created account.
                 */
                Account[] accounts = preferences.getAccounts();
                int[] accountNumbers = new int[accounts.length];
                for (int i = 0; i < accounts.length; i++) {
                    accountNumbers[i] = accounts[i].getAccountNumber();
                }
                // Example: stored numbers {0, 1, 3} and mAccountNumber -1; the loop keeps 0, then
                // 1, stops at 3, and the increment below leaves 2.
                Arrays.sort(accountNumbers);
                for (int accountNumber : accountNumbers) {
                    if (accountNumber > mAccountNumber + 1) {
                        break;
                    }
                    mAccountNumber = accountNumber;
                }
                mAccountNumber++;

                String accountUuids = preferences.getPreferences().getString("accountUuids", "");
                // A comma is added only when the list already has entries: "" becomes "<uuid>" and
                // "a" becomes "a,<uuid>".
                accountUuids += (accountUuids.length() != 0 ? "," : "") + mUuid;
                editor.putString("accountUuids", accountUuids);
            }

            editor.putString(mUuid + ".description", mDescription);
            editor.putString(mUuid + ".alwaysBcc", mAlwaysBcc);
            editor.putInt(mUuid + ".accountNumber", mAccountNumber);
            editor.putString(mUuid + ".attachmentFolder", mAttachmentFolder);
            editor.putString(mUuid + ".encryptedAttachmentFolder", mEncryptedAttachmentFolder);
            editor.putInt(mUuid + ".timeToStoreInCashe", mTimeToStoreInCashe);
            editor.putBoolean(mUuid + ".hideAttachmentsNames", mHideAttachmentsNames);

            editor.putString(mUuid + ".exUsername", mUsername);
            editor.putString(mUuid + ".exUrl", mUrl);
            editor.putLong(mUuid + ".exId", mId);

            editor.putBoolean(mUuid + ".isFirstLaunch", mIsFirstLaunch);
            editor.putBoolean(mUuid + ".isTipsShown", mTipsShown);

            editor.putInt(mUuid + ".preferedMessageFormat", mPreferedMessageFormat);
            editor.putLong(mUuid + ".defaultKeyId", mDefaultKeyId);

            editor.putLong(mUuid + ".lastSync", mLastSync);
            editor.putLong(mUuid + ".inboxLastSync", mInboxLastSync);
            editor.putLong(mUuid + ".syncInterval", mSyncInterval);

            // Clears any stored ".periodToSync" value; nothing in this class reads or writes that
            // key.
            editor.remove(mUuid + ".periodToSync");

            editor.putBoolean(mUuid + ".preferedReadReceipt", mPreferedReadReceipt);
            editor.putBoolean(mUuid + ".preferedDeliveryReceipt", mPreferedDeliveryReceipt);
            editor.putBoolean(mUuid + ".preferedDeliveryDevice", mPreferedDeliveryDevice);
            editor.putBoolean(mUuid + ".sendReadReceiptAutomatically", mSendReadReceiptAutomatically);
            editor.putBoolean(mUuid + ".sendDeviceReceiveReceipt", mSendDeviceReceiveReceipt);

            editor.putBoolean(mUuid + ".hideSenderWhileForward", mHideSenderWhileForward);

            editor.putBoolean(mUuid + ".isAutodiscover", mIsAutodiscover);

            editor.putBoolean(mUuid + ".isSaveAccountToServer", mIsSaveAccountToServer);

            editor.putInt(mUuid + ".interfaceViewType", mInterfaceViewType.ordinal());

            editor.putBoolean(mUuid + ".syncPrimaryFoldersOnly", mSyncPrimaryFoldersOnly);

            editor.putInt(mUuid + ".downloadEmailsInBg", mDownloadEmailsInBg.ordinal());
            editor.putBoolean(mUuid + ".downloadAttachmentsAutomatically", mDownloadAttachmentsAutomatically);

            editor.putBoolean(mUuid + ".photoSavedOnServer", mPhotoSavedOnServer);
            editor.putString(mUuid + ".photoPath", mPhotoUri);

            editor.putBoolean(mUuid + ".addTimestamp", mAddTimestamp);
            editor.putBoolean(mUuid + ".useContactsNames", mUseContactsNames);
            editor.putBoolean(mUuid + ".replyToAllIfCoupleRecipients", mReplyToAllIfCoupleRecipients);

            editor.putBoolean(mUuid + ".suspended", mSuspended);

            editor.putBoolean(mUuid + ".soundNotification", mSoundNotification);
            editor.putBoolean(mUuid + ".vibrateNotification", mVibrateNotification);
            editor.putBoolean(mUuid + ".ledNotificationExtreme", mLedNotificationExtreme);
            editor.putBoolean(mUuid + ".ledNotification", mLedNotification);
            editor.putInt(mUuid + ".ledColor", mLedColor);
            editor.putBoolean(mUuid + ".notification", mNotification);

            editor.putBoolean(mUuid + ".warnForUntrustedKeys", mWarnForUntrustedKeys);

            // Every save refreshes this account's notification controller while mLock is held and
            // before the edits are committed.
            SecureEmailApplication.getNotificationController(getUuid()).refresh();

            // saveIdentities first queues removal of every stored identity group and then writes
            // indexes 0 to n-1 from the current list, so shrinking the list leaves no extra groups
            // behind.
            saveIdentities(preferences.getPreferences(), editor);
            editor.commit();
        }
    }

    public String getUuid() {
        return mUuid;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Saves the whole account at once and sends SECUREEMAIL_ACCOUNT_DATA_CHANGED through
     * LocalBroadcastManager so listeners can show the new description.
     */
    public void setDescription(String description) {
        this.mDescription = description;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        LocalBroadcastManager.getInstance(SecureEmailApplication.getInstance()).sendBroadcast(
                new Intent(AppEvent.SECUREEMAIL_ACCOUNT_DATA_CHANGED.name()));
    }

    /**
     * These identity accessors all work on identities.get(0), the primary identity.
     */
    public String getName() {
        return identities.get(0).getName();
    }

    /**
     * Like the other identity setters, this changes only memory; nothing is stored until save
     * runs.
     */
    public void setName(String name) {
        identities.get(0).setName(name);
    }

    public boolean getSignatureUse() {
        return identities.get(0).getSignatureUse();
    }

    public void setSignatureUse(boolean signatureUse) {
        identities.get(0).setSignatureUse(signatureUse);
    }

    public String getSignature() {
        return identities.get(0).getSignature();
    }

    public void setSignature(String signature) {
        identities.get(0).setSignature(signature);
    }

    public String getEmail() {
        return identities.get(0).getEmail();
    }

    public void setEmail(String email) {
        identities.get(0).setEmail(email);
    }

    public String getAlwaysBcc() {
        return mAlwaysBcc;
    }

    public void setAlwaysBcc(String alwaysBcc) {
        mAlwaysBcc = alwaysBcc;
    }

    /**
     * Creates the folder when it is missing before returning the path; the mkdirs result is not
     * checked, so the path can still be missing if creation fails.
     */
    public String getAttachmentFolder() {
        File attachmentFolder = new File(mAttachmentFolder);
        if (!attachmentFolder.exists()) {
            attachmentFolder.mkdirs();
        }
        return mAttachmentFolder;
    }

    public void setAttachmentFolder(String folder) {
        mAttachmentFolder = folder;
    }

    /**
     * Same create-if-missing behavior as getAttachmentFolder, for the folder used by encrypted
     * attachments.
     */
    public String getEncryptedAttachmentFolder() {
        File attachmentFolder = new File(mEncryptedAttachmentFolder);
        if (!attachmentFolder.exists()) {
            attachmentFolder.mkdirs();
        }
        return mEncryptedAttachmentFolder;
    }

    public void setEncryptedAttachmentFolder(String encryptedAttachmentFolder) {
        this.mEncryptedAttachmentFolder = encryptedAttachmentFolder;
    }

    /**
     * Return the account number assigned when the account was first saved.
     */
    public int getAccountNumber() {
        return mAccountNumber;
    }

    @Override
    public String toString() {
        return mDescription;
    }

    /**
     * Two accounts are equal when their UUIDs match, which agrees with hashCode; a non-Account
     * argument falls through to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            return ((Account)o).mUuid.equals(mUuid);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    /**
     * Reads groups ".name.0", ".email.0", ... in index order and stops at the first index whose
     * email key is missing. Example: emails stored at .0 and .1 but not .2 give two identities,
     * and any group at .3 is never read. Signature use defaults to true.
     */
    private List<Identity> loadIdentities(SharedPreferences prefs) {
        List<Identity> newIdentities = new ArrayList<Identity>();
        int ident = 0;
        boolean gotOne = false;
        do {
            gotOne = false;
            String name = prefs.getString(mUuid + ".name" + "." + ident, null);
            String email = prefs.getString(mUuid + ".email" + "." + ident, null);
            boolean useSignature = prefs.getBoolean(mUuid + ".signatureUse" + "." + ident, true);
            String signature = prefs.getString(mUuid + ".signature" + "." + ident, null);
            String description = prefs.getString(mUuid + ".description" + "." + ident, null);
            String replyTo = prefs.getString(mUuid + ".replyTo" + "." + ident, null);
            if (email != null) {
                Identity identity = new Identity();
                identity.setName(name);
                identity.setEmail(email);
                identity.setSignatureUse(useSignature);
                identity.setSignature(signature);
                identity.setDescription(description);
                identity.setReplyTo(replyTo);
                newIdentities.add(identity);
                gotOne = true;
            }
            ident++;
        } while (gotOne);

        // With no indexed group it falls back to the unindexed ".name", ".email" and signature
        // keys, using the email as the description, so the list is never empty even when every key
        // is missing.
        if (newIdentities.isEmpty()) {
            String name = prefs.getString(mUuid + ".name", null);
            String email = prefs.getString(mUuid + ".email", null);
            boolean signatureUse = prefs.getBoolean(mUuid + ".signatureUse", true);
            String signature = prefs.getString(mUuid + ".signature", null);
            Identity identity = new Identity();
            identity.setName(name);
            identity.setEmail(email);
            identity.setSignatureUse(signatureUse);
            identity.setSignature(signature);
            identity.setDescription(email);
            newIdentities.add(identity);
        }
        return newIdentities;
    }

    /**
     * Queues removal of the six keys of each indexed group on the given editor. It uses the same
     * stop-at-first-missing-email rule as loading and reads only committed values, not edits still
     * pending.
     */
    private void deleteIdentities(SharedPreferences prefs, SharedPreferences.Editor editor) {
        int ident = 0;
        boolean gotOne = false;
        do {
            gotOne = false;
            String email = prefs.getString(mUuid + ".email" + "." + ident, null);
            if (email != null) {
                editor.remove(mUuid + ".name" + "." + ident);
                editor.remove(mUuid + ".email" + "." + ident);
                editor.remove(mUuid + ".signatureUse" + "." + ident);
                editor.remove(mUuid + ".signature" + "." + ident);
                editor.remove(mUuid + ".description" + "." + ident);
                editor.remove(mUuid + ".replyTo" + "." + ident);
                gotOne = true;
            }
            ident++;
        } while (gotOne);
    }

    /**
     * The removals cover every index that is stored now, and the puts that follow rewrite indexes
     * 0 to n-1 from the in-memory list on the same editor.
     */
    private void saveIdentities(SharedPreferences prefs, SharedPreferences.Editor editor) {
        deleteIdentities(prefs, editor);
        int ident = 0;
        for ( Identity identity : identities ) {
            editor.putString(mUuid + ".name" + "." + ident, identity.getName());
            editor.putString(mUuid + ".email" + "." + ident, identity.getEmail());
            editor.putBoolean(mUuid + ".signatureUse" + "." + ident, identity.getSignatureUse());
            editor.putString(mUuid + ".signature" + "." + ident, identity.getSignature());
            editor.putString(mUuid + ".description" + "." + ident, identity.getDescription());
            editor.putString(mUuid + ".replyTo" + "." + ident, identity.getReplyTo());
            ident++;
        }
    }

    /**
     * Returns the field itself, not a copy, so callers who change it change this account's
     * identities, and the changes are stored on the next save.
     */
    public List<Identity> getIdentities() {
        return identities;
    }

    /**
     * Returns null for an index at or past the end; a negative index still reaches get and throws.
     */
    public Identity getIdentity(int i) {

        if (i < identities.size()) {
            return identities.get(i);
        } else {
            return null;
        }
    }

    public long getId() {
        return mId;
    }

    /**
     * Writes only ".exId" and commits at once, without a full save and without taking mLock.
     */
    public void setId(Preferences preferences, long id) {
        mId = id;

        SharedPreferences preferencesStorage = preferences.getPreferences();
        SharedPreferences.Editor editor = preferencesStorage.edit();
        editor.putLong(mUuid + ".exId", mId);
        editor.commit();
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Uses the application context so callers that have none can still read the password.
     */
    public String getPassword() {
        return getPassword(SecureEmailApplication.getInstance().getApplicationContext());
    }

    /**
     * Finds the AccountManager entry whose name equals the username and decrypts its stored
     * password with CryptoUtil for this account; returns null when no entry matches.
     */
    public String getPassword(Context context) {
        android.accounts.Account account = getFromAccountManager(context);
        if (account == null) {
            return null;
        } else {
            String encryptedPassword = AccountManager.get(context).getPassword(account);
            return CryptoUtil.decrypt(this, encryptedPassword);
        }
    }

    /**
     * Does nothing without a matching AccountManager entry; otherwise stores the encrypted
     * password and sets the "Full access" token to the UUID, as saveToAccountManager does.
     */
    public void setPassword(Context context, String password) {
        android.accounts.Account account = getFromAccountManager(context);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setPassword(account, CryptoUtil.encrypt(this, password));
            accountManager.setAuthToken(account, "Full access", getUuid());
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public String getOwaUrl() {
        String owaUrl = mUrl.toLowerCase();
        owaUrl = owaUrl.replace("ews/exchange.asmx", "owa/");
        return owaUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Joins name and primary email as "Name <email>"; a null name comes out as the text "null".
     */
    public String getPgpUserId() {
        return getName() + " <" + getEmail() + ">";
    }

    /**
     * Builds an Exchange client from the stored URL, username and decrypted password, requests
     * Exchange 2013 and gzip responses, and with useTimeouts sets 20 s connect and 90 s read
     * timeouts; otherwise the library defaults stay. The password is null when no AccountManager
     * entry matches.
     */
    public Service makeExchangeService(Context context, boolean useTimeouts) {
        Service service = new Service(mUrl, mUsername, getPassword(context));
        service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2013);
        service.setAcceptGzipEncoding(true);
        if (useTimeouts) {
            service.setConnectTimeout(20000);
            service.setReadTimeout(90000);
        }
        return service;
    }

    /**
     * Shortcut that keeps the timeouts on.
     */
    public Service makeExchangeService() {
        return makeExchangeService(true);
    }

    /**
     * Uses the application context so callers without a Context can build a client.
     */
    public Service makeExchangeService(boolean useTimeouts) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();
        return makeExchangeService(context, useTimeouts);
    }

    /**
     * Creates the AccountManager entry named by the username, with the encrypted password and a
     * "Full access" token set to the UUID. Automatic sync stays off for both the app authority and
     * contacts until turnOnAutoSync is called.
     */
    public void saveToAccountManager(Context context, String password) {
        android.accounts.Account account = new android.accounts.Account(getUsername(),
                "com.ixderia.secureemail.authenticator");
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, CryptoUtil.encrypt(this, password), null);
        accountManager.setAuthToken(account, "Full access", getUuid());

        ContentResolver.setSyncAutomatically(account, AUTHORITY, false);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
    }

    /**
     * Does nothing without a matching entry. Otherwise it turns on automatic sync for the app and
     * contacts authorities, marks the app authority syncable, adds a periodic sync every 5 * 60 =
     * 300 seconds carrying the APP_SETTINGS flag, and starts PushService.
     */
    public void turnOnAutoSync(Context context) {
        android.accounts.Account account = getFromAccountManager(context);
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);

            Bundle bundle = new Bundle(1);
            bundle.putBoolean(ExtraKey.APP_SETTINGS.name(), true);
            ContentResolver.addPeriodicSync(account, AUTHORITY, bundle, 5 * 60L);
            PushService.startService(context);
        }
    }

    /**
     * Asks for an immediate contacts sync for this account's AccountManager entry, with an empty
     * extras bundle.
     */
    public void notifyContactsChanged(Context context) {
        android.accounts.Account account = getFromAccountManager(context);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
    }

    /**
     * Matches entries of the authenticator type by name against the current username and returns
     * the first match. A SecurityException from AccountManager is logged and treated as no match.
     */
    public android.accounts.Account getFromAccountManager(Context context) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            for (android.accounts.Account account : accountManager.getAccountsByType("com.ixderia.secureemail.authenticator")) {
                if (account.name.equals(getUsername())) {
                    return account;
                }
            }
        } catch (SecurityException ex) {
            AppLogger.logError(ex);
        }
        return null;
    }

    /**
     * Removes and clears this account's notification controller first, then removes the
     * AccountManager entry when one exists; any exception in that step is logged and swallowed.
     */
    public void removeFromAccountManager(Context context) {
        NotificationController controller = SecureEmailApplication.removeNotificationController(getUuid());
        if (controller != null) {
            controller.clearAll();
        }
        try {
            android.accounts.Account userAccount = getFromAccountManager(context);
            if (userAccount != null) {
                AccountManager.get(context).removeAccount(userAccount, null, null);
            }
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * The failed-passphrase count lives in storage reached through QueryHelper, not in these
     * preferences.
     */
    public int getPassphraseTries() {
        return QueryHelper.getPassphraseTries(this);
    }

    /**
     * Reads the stored count and writes it back one higher, e.g. 2 becomes 3.
     */
    public void incrementPassphraseTries() {
        int tries = QueryHelper.getPassphraseTries(this);
        QueryHelper.setPassphraseTries(this, tries + 1);
    }

    /**
     * Resets the stored count to 0, e.g. after a correct passphrase.
     */
    public void restorePassphraseTries() {
        QueryHelper.setPassphraseTries(this, 0);
    }

    public boolean isFirstLaunch() {
        return mIsFirstLaunch;
    }

    public void setIsFirstLaunch(boolean firstLaunch) {
        mIsFirstLaunch = firstLaunch;
    }

    public boolean isTipsShown() {
        return mTipsShown;
    }

    public void setTipsShown(boolean tipsShown) {
        mTipsShown = tipsShown;
    }

    /**
     * Builds the export map with keys that leave out the UUID prefix, so importing it into any
     * account writes that account's own keys. It holds display, receipt, download, notification
     * and identity settings, but not username, URL, server ID, account number, folders, sync
     * state, default key, view type or photo. Null strings are kept as null values.
     */
    private HashMap<String, Serializable> getPrefs() {
        HashMap<String, Serializable> serializable = new HashMap<>();

        serializable.put(".description", mDescription);
        serializable.put(".alwaysBcc", mAlwaysBcc);

        serializable.put(".preferedMessageFormat", mPreferedMessageFormat);
        serializable.put(".hideAttachmentsNames", mHideAttachmentsNames);

        serializable.put(".preferedDeliveryReceipt", mPreferedDeliveryReceipt);
        serializable.put(".preferedDeliveryDevice", mPreferedDeliveryDevice);
        serializable.put(".preferedReadReceipt", mPreferedReadReceipt);
        serializable.put(".sendReadReceiptAutomatically", mSendReadReceiptAutomatically);
        serializable.put(".sendDeviceReceiveReceipt", mSendDeviceReceiveReceipt);

        serializable.put(".hideSenderWhileForward", mHideSenderWhileForward);
        serializable.put(".syncPrimaryFoldersOnly", mSyncPrimaryFoldersOnly);

        serializable.put(".downloadEmailsInBg", mDownloadEmailsInBg.ordinal());
        serializable.put(".downloadAttachmentsAutomatically", mDownloadAttachmentsAutomatically);

        serializable.put(".addTimestamp", mAddTimestamp);
        serializable.put(".useContactsNames", mUseContactsNames);
        serializable.put(".replyToAllIfCoupleRecipients", mReplyToAllIfCoupleRecipients);

        serializable.put(".suspended", mSuspended);

        serializable.put(".soundNotification", mSoundNotification);
        serializable.put(".vibrateNotification", mVibrateNotification);
        // The extreme LED setting is exported only on devices with a camera flash; on import
        // without this key the target keeps its stored value.
        if (SecureEmailApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            serializable.put(".ledNotificationExtreme", mLedNotificationExtreme);
        }
        serializable.put(".ledNotification", mLedNotification);
        serializable.put(".ledColor", mLedColor);
        serializable.put(".notification", mNotification);

        serializable.put(".warnForUntrustedKeys", mWarnForUntrustedKeys);

        // Identity entries use the same ".field.index" suffixes as saveIdentities, so an import
        // lands in the keys loadIdentities reads.
        int ident = 0;
        for ( Identity identity : identities ) {
            serializable.put(".name" + "." + ident, identity.getName());
            serializable.put(".email" + "." + ident, identity.getEmail());
            serializable.put(".signatureUse" + "." + ident, identity.getSignatureUse());
            serializable.put(".signature" + "." + ident, identity.getSignature());
            serializable.put(".description" + "." + ident, identity.getDescription());
            serializable.put(".replyTo" + "." + ident, identity.getReplyTo());
            ident++;
        }
        return serializable;
    }

    /**
     * Returns ordered name and value pairs for display, with no UUID prefix and no leading dot.
     * Unlike the export map it includes username, URL and both folders, and neither map holds the
     * password. Enum and primitive values are turned into text with String.valueOf.
     */
    public ArrayList<Pair<String, String>> getReadablePrefs() {
        ArrayList<Pair<String, String>> readableOutput = new ArrayList<>();

        readableOutput.add(Pair.create("username", mUsername));
        readableOutput.add(Pair.create("url", mUrl));

        readableOutput.add(Pair.create("description", mDescription));
        readableOutput.add(Pair.create("alwaysBcc", mAlwaysBcc));

        readableOutput.add(Pair.create("attachmentFolder", mAttachmentFolder));
        readableOutput.add(Pair.create("encryptedAttachmentFolder", mEncryptedAttachmentFolder));

        readableOutput.add(Pair.create("preferedMessageFormat", String.valueOf(mPreferedMessageFormat)));
        readableOutput.add(Pair.create("hideAttachmentsNames", String.valueOf(mHideAttachmentsNames)));

        readableOutput.add(Pair.create("preferedDeliveryReceipt", String.valueOf(mPreferedDeliveryReceipt)));
        readableOutput.add(Pair.create("preferedDeliveryDevice", String.valueOf(mPreferedDeliveryDevice)));
        readableOutput.add(Pair.create("preferedReadReceipt", String.valueOf(mPreferedReadReceipt)));
        readableOutput.add(Pair.create("sendReadReceiptAutomatically", String.valueOf(mSendReadReceiptAutomatically)));
        readableOutput.add(Pair.create("sendDeviceReceiveReceipt", String.valueOf(mSendDeviceReceiveReceipt)));

        readableOutput.add(Pair.create("hideSenderWhileForward", String.valueOf(mHideSenderWhileForward)));
        readableOutput.add(Pair.create("syncPrimaryFoldersOnly", String.valueOf(mSyncPrimaryFoldersOnly)));

        readableOutput.add(Pair.create("downloadEmailsInBg", String.valueOf(mDownloadEmailsInBg)));
        readableOutput.add(Pair.create("downloadAttachmentsAutomatically", String.valueOf(mDownloadAttachmentsAutomatically)));

        readableOutput.add(Pair.create("addTimestamp", String.valueOf(mAddTimestamp)));
        readableOutput.add(Pair.create("useContactsNames", String.valueOf(mUseContactsNames)));
        readableOutput.add(Pair.create("replyToAllIfCoupleRecipients", String.valueOf(mReplyToAllIfCoupleRecipients)));

        readableOutput.add(Pair.create("suspended", String.valueOf(mSuspended)));

        readableOutput.add(Pair.create("soundNotification", String.valueOf(mSoundNotification)));
        readableOutput.add(Pair.create("vibrateNotification", String.valueOf(mVibrateNotification)));
        readableOutput.add(Pair.create("ledNotificationExtreme", String.valueOf(mLedNotificationExtreme)));
        readableOutput.add(Pair.create("ledNotification", String.valueOf(mLedNotification)));
        readableOutput.add(Pair.create("ledColor", String.valueOf(mLedColor)));
        readableOutput.add(Pair.create("notification", String.valueOf(mNotification)));

        readableOutput.add(Pair.create("warnForUntrustedKeys", String.valueOf(mWarnForUntrustedKeys)));

        int ident = 0;
        for ( Identity identity : identities ) {
            readableOutput.add(Pair.create("name" + "." + ident, identity.getName()));
            readableOutput.add(Pair.create("email" + "." + ident, identity.getEmail()));
            readableOutput.add(Pair.create("signatureUse" + "." + ident, String.valueOf(identity.getSignatureUse())));
            readableOutput.add(Pair.create("signature" + "." + ident, identity.getSignature()));
            readableOutput.add(Pair.create("description" + "." + ident, identity.getDescription()));
            readableOutput.add(Pair.create("replyTo" + "." + ident, identity.getReplyTo()));
            ident++;
        }
        return readableOutput;
    }

    /**
     * Writes the getPrefs map with Java serialization and returns true only when writeObject
     * completes; an IOException is printed and gives false. The stream is flushed and closed in
     * finally, and a failure there is printed without changing the result.
     */
    public boolean saveSharedPreferencesToFile(File file) {
        boolean succeeded = false;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));

            oos.writeObject(getPrefs());
            succeeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return succeeded;
    }

    /**
     * Deserializes a settings map, writes each supported value under this account's UUID prefix,
     * commits, and then reloads all fields. Keys absent from the file keep their stored values. It
     * returns true only when every step finishes; IOException and ClassNotFoundException are
     * printed and give false.
     */
    @SuppressWarnings("unchecked")
    public boolean loadSharedPreferencesFromFile(File file) {
        boolean succeeded = false;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ois = new SettingsInputStream(fis);

            SharedPreferences.Editor editor = Preferences.getPreferences(SecureEmailApplication.getInstance()).getPreferences().edit();
            Map<String, Serializable> entries = (Map<String, Serializable>) ois.readObject();
            for (Map.Entry<String, Serializable> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                //This is done to preserve account number
                if (".accountNumber".equals(key)) {
                    continue;
                }

                // Only Boolean, Float, Integer, Long and String values are written; null values
                // and any other type are skipped, so a null description in the file leaves the
                // stored one in place.
                if (v instanceof Boolean) {
                    editor.putBoolean(mUuid + key, (Boolean) v);
                } else if (v instanceof Float) {
                    editor.putFloat(mUuid + key, (Float) v);
                } else if (v instanceof Integer) {
                    editor.putInt(mUuid + key, (Integer) v);
                } else if (v instanceof Long) {
                    editor.putLong(mUuid + key, (Long) v);
                } else if (v instanceof String) {
                    editor.putString(mUuid + key, (String) v);
                }
            }
            editor.commit();

            // Reloads every field from preferences so the in-memory state matches what was just
            // committed.
            loadAccount(Preferences.getPreferences(SecureEmailApplication.getInstance()));
            succeeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream under it; the file stream is
            // closed directly only when the wrapper was never created.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return succeeded;
    }

    /**
     * Drops every cached passphrase when the window has passed or the clock reads no later than
     * the last entry, unless the lifetime is -1. Example: lifetime 60000 and last entry at
     * 1000000: a call at 1059999 keeps the cache and one at 1060000 clears it. With lifetime 0 the
     * cache is always cleared here.
     */
    public String getPassphraseFromCache(long keyId) {
        if (((System.currentTimeMillis() >= mLastPassPhraseEnter + mTimeToStoreInCashe) || (System.currentTimeMillis() <= mLastPassPhraseEnter))
                && mTimeToStoreInCashe != -1) {
            mCashedPassphrase = new HashMap<Long, String>();
        }
        if (mCashedPassphrase.containsKey(keyId)) {
            return mCashedPassphrase.get(keyId);
        } else {
            return null;
        }
    }

    /**
     * Checks the map without applying the expiry test, so it can report entries that
     * getPassphraseFromCache would discard on its next call.
     */
    public boolean containsCashedPassphrases() {
        return !mCashedPassphrase.isEmpty();
    }

    public void clearPassphraseCashe() {
        mCashedPassphrase = new HashMap<Long, String>();
    }

    /**
     * Stores the new lifetime at once under its own key, without a full save; passphrases already
     * cached are kept.
     */
    public void setTimeToStoreInCache(int timeToStoreInCache) {
        this.mTimeToStoreInCashe = timeToStoreInCache;
        Preferences preferences = Preferences.getPreferences(SecureEmailApplication.getInstance());
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        editor.putInt(mUuid + ".timeToStoreInCashe", mTimeToStoreInCashe);
        editor.commit();
    }

    public int getTimeToStoreInCacheTime() {
        return mTimeToStoreInCashe;
    }

    public String getTimeToStoreInCacheString() {
        return StoreInCasheProperties.getKey(mTimeToStoreInCashe);
    }

    /**
     * A lifetime of 0 discards every cached passphrase instead of adding this one. In both
     * branches the timestamp resets, so one new entry restarts the window for all cached entries.
     */
    public void setPassphraseToCache(String passphrase, long keyId) {
        // add to HashMap that contains all passphrases
        if (mTimeToStoreInCashe != 0) {
            mCashedPassphrase.put(keyId, passphrase);
        } else {
            mCashedPassphrase = new HashMap<Long, String>();
        }
        mLastPassPhraseEnter = System.currentTimeMillis();
    }

    /**
     * Stores the lifetime first, so the zero check in the two-argument overload sees the new
     * value.
     */
    public void setPassphraseToCache(String passphrase, long keyId, int timeToStoreInCashe) {
        setTimeToStoreInCache(timeToStoreInCashe);
        setPassphraseToCache(passphrase, keyId);
    }

    public int getPreferedMessageFormat() {
        return mPreferedMessageFormat;
    }

    /**
     * Takes an ordinal of the message format enum; the value is not checked and is stored on the
     * next save.
     */
    public void setPreferedFormat(int preferedMessageFormat) {
        mPreferedMessageFormat = preferedMessageFormat;
    }

    public boolean getHideAttachmentsNames() {
        return mHideAttachmentsNames;
    }

    public void setHideAttachmentsNames(boolean hideAttachmentsNames) {
        this.mHideAttachmentsNames = hideAttachmentsNames;
    }

    /**
     * Persists the whole account at once, unlike most plain setters.
     */
    public void setDefaultKeyID(long defaultKeyID) {
        this.mDefaultKeyId = defaultKeyID;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public long getDefaultKeyID() {
        return mDefaultKeyId;
    }

    /**
     * Each call runs a full save, so every sync that records a timestamp rewrites all of this
     * account's keys.
     */
    public void setLastSync(long lastSync) {
        this.mLastSync = lastSync;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public long getLastSync() {
        return mLastSync;
    }

    public void setLastInboxSync(long lastSync) {
        this.mInboxLastSync = lastSync;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public long getLastInboxSync() {
        return mInboxLastSync;
    }

    /**
     * Stored only on the next save.
     */
    public void setSyncInterval(long syncInterval) {
        mSyncInterval = syncInterval;
    }

    public long getSyncInterval() {
        return mSyncInterval;
    }

    /**
     * True only while Wi-Fi reports CONNECTED; no account setting is consulted.
     */
    public boolean shouldSync() {
        return SecureEmailApplication.getWiFiState() == NetworkInfo.State.CONNECTED;
    }

    public boolean getPreferedReadReceipt() {
        return mPreferedReadReceipt;
    }

    public void setPreferedReadReceipt(boolean preferedReadReceipt) {
        mPreferedReadReceipt = preferedReadReceipt;
    }

    public boolean getPreferedDeliveryReceipt() {
        return mPreferedDeliveryReceipt;
    }

    public void setPreferedDeliveryReceipt(boolean preferedDeliveryReceipt) {
        mPreferedDeliveryReceipt = preferedDeliveryReceipt;
    }

    public boolean getPreferedDeliveryDevice() {
        return mPreferedDeliveryDevice;
    }

    public void setPreferedDeliveryDevice(boolean preferedDeliveryDevice) {
        mPreferedDeliveryDevice = preferedDeliveryDevice;
    }

    public boolean getSendReadReceiptAutomatically() {
        return mSendReadReceiptAutomatically;
    }

    public void setSendReadReceiptAutomatically(boolean sendReadReceiptAutomatically) {
        mSendReadReceiptAutomatically = sendReadReceiptAutomatically;
    }

    public boolean getSendDeviceReceiveReceipt() {
        return mSendDeviceReceiveReceipt;
    }

    public void setSendDeviceReceiveReceipt(boolean sendDeviceReceiveReceipt) {
        mSendDeviceReceiveReceipt = sendDeviceReceiveReceipt;
    }

    public void setIsAutodiscover(boolean mIsAutodiscover) {
        this.mIsAutodiscover = mIsAutodiscover;
    }

    public boolean isAutodiscover() {
        return mIsAutodiscover;
    }

    /**
     * Measures the time since the last inbox sync. At 120000 ms or more it starts an inbox sync
     * now; otherwise it schedules one for the time that remains and, when background download
     * applies, starts message downloading at once. Example: last sync 45 s ago gives a delay of
     * 75000 ms, logged as 75 seconds. A last-sync time in the future makes the gap negative and
     * the delay longer than two minutes.
     */
    public void syncDelayed() {
        boolean shouldDownloadMessages = shouldDownloadEmailsInBg();
        long timeSinceLastSync = System.currentTimeMillis() - getLastInboxSync();
        AppLogger.writeLocalLog("syncDelayed", "Account " + getUsername() + ". Time from last sync " + timeSinceLastSync);
        if (timeSinceLastSync >= Account.TWO_MINUTES) {
            AppLogger.writeLocalLog("syncDelayed", "Start inbox sync now");
            SyncItemsService.startSync(SecureEmailApplication.getInstance(), getUuid(), QueryHelper.getFolderIdByStandard(this, StandardFolder.INBOX));
        } else {
            long delay = Account.TWO_MINUTES - timeSinceLastSync;
            AppLogger.writeLocalLog("syncDelayed", "Delay sync for " + (int) delay / 1000 + " seconds.");
            SyncItemsService.startSyncDelayed(getUuid(), delay, QueryHelper.getFolderIdByStandard(this, StandardFolder.INBOX));
            if (shouldDownloadMessages) {
                DownloadingMessagesService.syncMessages(SecureEmailApplication.getInstance(), getUuid());
            }
        }
    }

    /**
     * WIFI_ONLY depends on the current Wi-Fi state, ALWAYS gives true, and any other value gives
     * false.
     */
    public boolean shouldDownloadEmailsInBg() {
        boolean shouldDownloadEmails;

        switch (mDownloadEmailsInBg) {
            case WIFI_ONLY:
                shouldDownloadEmails = SecureEmailApplication.getWiFiState() == NetworkInfo.State.CONNECTED;
                break;
            case ALWAYS:
                shouldDownloadEmails = true;
                break;
            default:
                shouldDownloadEmails = false;
        }

        return shouldDownloadEmails;
    }

    public boolean isSaveAccountContactsOnServer() {
        return mIsSaveAccountToServer;
    }

    /**
     * Turning this on starts a contacts sync at once; the flag itself is stored only on the next
     * save.
     */
    public void setSaveAccountContactsOnServer(boolean isSaveAccountToServer) {
        this.mIsSaveAccountToServer = isSaveAccountToServer;

        if (isSaveAccountToServer) {
            ContactOperations.startContactsSync(SecureEmailApplication.app, this);
        }
    }

    public InterfaceViewType getInterfaceViewType() {
        return mInterfaceViewType;
    }

    /**
     * Persists at once so the chosen view survives a restart.
     */
    public void setInterfaceViewType(InterfaceViewType interfaceViewType) {
        this.mInterfaceViewType = interfaceViewType;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    /**
     * An app-wide forced setting overrides the account flag, so this can return true while the
     * stored flag is false; the setter changes only the account's own flag.
     */
    public boolean getHideSenderWhileForward() {
        return mHideSenderWhileForward || AppSettings.isHideSenderWhileForwardForced();
    }

    public void setHideSenderWhileForward(boolean hideSenderWhileForward) {
        this.mHideSenderWhileForward = hideSenderWhileForward;
    }

    public boolean isSyncPrimaryFoldersOnly() {
        return mSyncPrimaryFoldersOnly;
    }

    public void setSyncPrimaryFoldersOnly(Boolean mSyncPrimaryFoldersOnly) {
        this.mSyncPrimaryFoldersOnly = mSyncPrimaryFoldersOnly;
    }

    public MessageContentDownload getDownloadEmailsInBg() {
        return mDownloadEmailsInBg;
    }

    public void setDownloadEmailsInBg(MessageContentDownload downloadEmailsInBg) {
        this.mDownloadEmailsInBg = downloadEmailsInBg;
    }

    public boolean isDownloadAttachmentsAutomatically() {
        return mDownloadAttachmentsAutomatically;
    }

    public void setDownloadAttachmentsAutomatically(boolean downloadAttachmentsAutomatically) {
        this.mDownloadAttachmentsAutomatically = downloadAttachmentsAutomatically;
    }

    public boolean isAddTimestamp() {
        return mAddTimestamp;
    }

    public void setAddTimestamp(boolean addTimestamp) {
        this.mAddTimestamp = addTimestamp;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public boolean isUseContactsNames() {
        return mUseContactsNames;
    }

    /**
     * Saves and then reloads all mailbox caches so views pick up the change in how names are
     * shown.
     */
    public void setUseContactsNames(boolean useContactsNames) {
        this.mUseContactsNames = useContactsNames;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        MailboxDataCache.reloadAll();
    }

    /**
     * Deletes the file behind the current photo URI before replacing it, then saves and sends
     * SECUREEMAIL_ACCOUNT_DATA_CHANGED.
     */
    public void setPhoto(Context context, String uri, boolean savedOnServer) {
        removeOldPhoto();

        mPhotoUri = uri;
        mPhotoSavedOnServer = savedOnServer;
        save(Preferences.getPreferences(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(AppEvent.SECUREEMAIL_ACCOUNT_DATA_CHANGED.name()));
    }

    public void setPhotoSaved(Context context, boolean savedOnServer) {
        mPhotoSavedOnServer = savedOnServer;
        save(Preferences.getPreferences(context));
    }

    /**
     * Skips null or empty URIs, so an account without a photo deletes nothing.
     */
    private void removeOldPhoto() {
        if (!StringUtils.isNullOrEmpty(mPhotoUri)) {
            FileUtil.deleteUriFile(mPhotoUri);
        }
    }

    public String getPhotoUri() {
        if (!StringUtils.isNullOrEmpty(mPhotoUri) && mPhotoUri.startsWith("/")) {
            mPhotoUri = Uri.fromFile(new File(mPhotoUri)).toString();
            save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        }
        return mPhotoUri;
    }

    public boolean isPhotoSavedOnServer() {
        return mPhotoSavedOnServer;
    }

    public boolean showReplyToAllIfCoupleRecipients() {
        return mReplyToAllIfCoupleRecipients;
    }

    public void setShowReplyToAllIfCoupleRecipients(boolean showReplyToAllIfCoupleRecipients) {
        this.mReplyToAllIfCoupleRecipients = showReplyToAllIfCoupleRecipients;
    }

    public boolean isSuspended() {
        return mSuspended;
    }

    /**
     * Saves at once and sends SECUREEMAIL_ACCOUNT_DATA_CHANGED so listeners see the new suspended
     * state.
     */
    public void setSuspended(boolean suspended) {
        this.mSuspended = suspended;
        SecureEmailApplication application = SecureEmailApplication.getInstance();
        save(Preferences.getPreferences(application));
        LocalBroadcastManager.getInstance(application).sendBroadcast(
                new Intent(AppEvent.SECUREEMAIL_ACCOUNT_DATA_CHANGED.name()));
    }

    public boolean getSoundNotification() {
        return mSoundNotification;
    }

    public void setSoundNotification(boolean soundNotification) {
        this.mSoundNotification = soundNotification;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public void setVibrateNotification(boolean vibrateNotification) {
        this.mVibrateNotification = vibrateNotification;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public boolean getVibrateNotification() {
        return mVibrateNotification;
    }

    /**
     * The LED setters save and then refresh the notification controller; save also refreshes it
     * while writing.
     */
    public void setLedNotification(boolean ledNotification) {
        this.mLedNotification = ledNotification;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        SecureEmailApplication.getNotificationController(getUuid()).refresh();
    }

    public boolean getLedNotification() {
        return mLedNotification;
    }

    public void setLedNotificationExtreme(boolean ledFlicker) {
        this.mLedNotificationExtreme = ledFlicker;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        SecureEmailApplication.getNotificationController(getUuid()).refresh();
    }

    public boolean getLedNotificationExtreme() {
        return mLedNotificationExtreme;
    }

    public void setLedColor(int ledColor) {
        mLedColor = ledColor;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        SecureEmailApplication.getNotificationController(getUuid()).refresh();
    }

    public int getLedColor() {
        return mLedColor;
    }

    public boolean getNotification() {
        return mNotification;
    }

    /**
     * Saves first, then clears all notifications only on a change from on to off and refreshes
     * only on a change from off to on; setting the same value again changes nothing beyond the
     * refresh that save performs.
     */
    public void setNotification(boolean newVal) {
        boolean oldVal = this.mNotification;
        this.mNotification = newVal;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        if (newVal == false && oldVal == true) {
            SecureEmailApplication.getNotificationController(getUuid()).clearAll();
        } else if (newVal == true && oldVal == false) {
            SecureEmailApplication.getNotificationController(getUuid()).refresh();
        }
    }

    /**
     * Persists at once, like the notification setters.
     */
    public void setWarnForUntrustedKeys(boolean warnForUntrustedKeys) {
        this.mWarnForUntrustedKeys = warnForUntrustedKeys;
        save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
    }

    public boolean getWarnForUntrustedKeys() {
        return mWarnForUntrustedKeys;
    }

}
