package com.ixderia.secureemail.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.provider.ProviderSettings;
import com.ixderia.secureemail.util.CryptoUtil;

import java.util.HashMap;

/**
 * Application-wide settings, kept in their own SharedPreferences file. The managed ones are set
 * by a policy manager through ProviderSettings and keep their defaults while none is installed;
 * the others are the user's app lock, manual wipe and crash reporting choices, the per-key
 * settings and the upgrade flag.
 */
public class AppSettings {
    private static final String PREFERENCES_NAME = "AppSettings";
    private static final String KEY_SETTINGS_PREFIX = "key.";

    /**
     * Settings a policy manager can set. The names are the keys read from its providers and the
     * keys stored here; the default also gives the type (Boolean or Integer).
     */
    private enum Managed {
        computerSyncAllowed(true),
        createKeyAllowed(true),
        keyCheckEnabled(true),
        deleteKeysAllowed(true),
        exportKeysAllowed(true),
        importKeysAllowed(true),
        sendAttachmentsAllowed(true),
        receiveAttachmentsAllowed(true),
        autoDownloadDisabled(false),
        decryptAllAttachments(false),
        unencryptedSendAllowed(true),
        readReceiptDisabled(false),
        deviceReceiptDisabled(false),
        sendDeviceReceipt(false),
        hideSenderWhileForward(false),
        passwordChangeAllowed(true),
        bugsenseIntegrationAllowed(true),
        maxPasswordTries(5),
        maxPassphraseTries(5);

        final Object defaultValue;

        Managed(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private enum Key {
        lockEnabled,
        lockPassword,
        lockTimeout,
        lastActiveTime,
        incorrectPasswordCount,
        wipeCode,
        wipeEmails,
        wipeForAnyEmail,
        bugsenseIntegrationEnabled,
        upgradePending
    }

    private enum KeySetting {
        account,
        passphrase
    }

    //region Upgrade and managed settings

    public static void setUpgradePending(boolean pending) {
        edit().putBoolean(Key.upgradePending.name(), pending).commit();
    }

    public static boolean isMigrationNeeded() {
        return getPreferences().getBoolean(Key.upgradePending.name(), false);
    }

    /**
     * Records the running version as the previous one, so the upgrade is not pending again on
     * the next start.
     */
    public static void migrate() {
        SecureEmailApplication.setPreviousVersionCode(SecureEmailApplication.getAppVersionCode());
        SecureEmailApplication.save();
        setUpgradePending(false);
    }

    /**
     * Stores the managed settings the policy manager gives now. Values for this package win over
     * the common ones; settings it does not give keep their stored values.
     */
    public static synchronized void syncSettings() {
        HashMap<String, String> values = new HashMap<>();
        Bundle common = ProviderSettings.getCommonSettings();
        for (String key : common.keySet()) {
            Object value = common.get(key);
            if (value != null) {
                values.put(key, String.valueOf(value));
            }
        }
        values.putAll(ProviderSettings.getApkSettings());

        SharedPreferences.Editor editor = edit();
        for (Managed setting : Managed.values()) {
            String value = values.get(setting.name());
            if (value == null) {
                continue;
            }
            value = value.trim();
            if (setting.defaultValue instanceof Boolean) {
                editor.putBoolean(setting.name(), "1".equals(value) || Boolean.parseBoolean(value));
            } else {
                try {
                    editor.putInt(setting.name(), Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // not a number: the stored value stays
                }
            }
        }
        editor.commit();
    }

    /**
     * Managed settings go back to their defaults, then the policy manager's current ones are
     * stored, so settings it no longer gives are dropped.
     */
    public static synchronized void resetSettings() {
        SharedPreferences.Editor editor = edit();
        for (Managed setting : Managed.values()) {
            editor.remove(setting.name());
        }
        editor.commit();
        syncSettings();
    }

    public static void clearSettings() {
        edit().clear().commit();
    }

    //endregion

    //region Computer sync

    public static boolean isSyncAllowed() {
        return getBoolean(Managed.computerSyncAllowed);
    }

    public static boolean isSyncEnabled() {
        return isSyncAllowed();
    }

    public static boolean canSyncWithPc() {
        return isSyncAllowed();
    }

    public static boolean isComputerSyncAvailable() {
        return isSyncAllowed();
    }

    //endregion

    //region App lock

    public static boolean isLockEnabled() {
        return getPreferences().getBoolean(Key.lockEnabled.name(), false);
    }

    public static boolean isPasswordLockEnabled() {
        return isLockEnabled();
    }

    public static void setLockEnabled(boolean enabled) {
        edit().putBoolean(Key.lockEnabled.name(), enabled).commit();
    }

    public static void disableLock() {
        edit().putBoolean(Key.lockEnabled.name(), false)
                .remove(Key.lockPassword.name())
                .commit();
    }

    public static void setLockPassword(String password) {
        edit().putString(Key.lockPassword.name(), password).commit();
    }

    /**
     * Null while no lock password is set.
     */
    public static String getPassword() {
        return getPreferences().getString(Key.lockPassword.name(), null);
    }

    public static String getLockPassword() {
        return getPassword();
    }

    /**
     * How long an unlock holds, in seconds.
     */
    public static void setLockTimeout(int seconds) {
        edit().putInt(Key.lockTimeout.name(), seconds).commit();
    }

    public static int getLockStoreTime() {
        return getPreferences().getInt(Key.lockTimeout.name(), 0);
    }

    /**
     * The lock timeout in milliseconds.
     */
    public static long getLockTimeout() {
        return getLockStoreTime() * 1000L;
    }

    /**
     * tag is the store time chosen in the lock password dialog, in seconds.
     */
    public static void applyLockOption(int tag) {
        setLockTimeout(tag);
    }

    public static long getLastActiveTime() {
        return getPreferences().getLong(Key.lastActiveTime.name(), 0L);
    }

    public static void recordLastActiveTime() {
        edit().putLong(Key.lastActiveTime.name(), System.currentTimeMillis()).commit();
    }

    public static void markUnlocked() {
        recordLastActiveTime();
    }

    /**
     * True when the clock was set back behind the last recorded activity, which would keep the
     * app unlocked until the clock caught up.
     */
    public static boolean needsTimeUpdate() {
        return getLastActiveTime() > System.currentTimeMillis();
    }

    public static void updateTime() {
        recordLastActiveTime();
    }

    public static int getIncorrectPasswordCount() {
        return getPreferences().getInt(Key.incorrectPasswordCount.name(), 0);
    }

    public static synchronized void incrementIncorrectPasswordCount() {
        edit().putInt(Key.incorrectPasswordCount.name(), getIncorrectPasswordCount() + 1).commit();
    }

    public static void resetIncorrectPasswordCount() {
        edit().putInt(Key.incorrectPasswordCount.name(), 0).commit();
    }

    public static int getMaxPasswordTries() {
        return getInt(Managed.maxPasswordTries);
    }

    public static boolean isPasswordChangeAllowed() {
        return getBoolean(Managed.passwordChangeAllowed);
    }

    //endregion

    //region Keys

    public static int getMaxPassphraseTries() {
        return getInt(Managed.maxPassphraseTries);
    }

    /**
     * The uuid of the account the key's settings were stored for, or null when the key has none.
     */
    public static String getKeyState(long keyId) {
        return getPreferences().getString(keySetting(keyId, KeySetting.account), null);
    }

    public static void deleteKeySettings(long keyId) {
        edit().remove(keySetting(keyId, KeySetting.account))
                .remove(keySetting(keyId, KeySetting.passphrase))
                .commit();
    }

    /**
     * Decrypts the key's stored passphrase with its key word. Null when none is stored.
     */
    public static String derivePassphrase(long keyId, String keyWord) {
        String encrypted = getPreferences().getString(keySetting(keyId, KeySetting.passphrase), null);
        return encrypted == null ? null : CryptoUtil.decrypt(keyWord, encrypted);
    }

    /**
     * encrypted is the key's passphrase encrypted with its key word (CryptoUtil.encrypt(keyWord,
     * passphrase)).
     */
    public static void savePassphrase(Account account, long keyId, String encrypted) {
        edit().putString(keySetting(keyId, KeySetting.account), account.getUuid())
                .putString(keySetting(keyId, KeySetting.passphrase), encrypted)
                .commit();
    }

    public static void saveKeyWord(Account account, long keyId, String encrypted) {
        savePassphrase(account, keyId, encrypted);
    }

    public static void storeKeyParams(Account account, long keyId, String encrypted) {
        savePassphrase(account, keyId, encrypted);
    }

    public static boolean isCreateKeyAllowed() {
        return getBoolean(Managed.createKeyAllowed);
    }

    public static boolean canCreateKey() {
        return isCreateKeyAllowed();
    }

    public static boolean isKeyCheckEnabled() {
        return getBoolean(Managed.keyCheckEnabled);
    }

    public static boolean isDeleteKeysAllowed() {
        return getBoolean(Managed.deleteKeysAllowed);
    }

    public static boolean allowDeleteKeys() {
        return isDeleteKeysAllowed();
    }

    public static boolean isKeyDeletionAllowed() {
        return isDeleteKeysAllowed();
    }

    public static boolean isExportKeysAllowed() {
        return getBoolean(Managed.exportKeysAllowed);
    }

    public static boolean allowExportKeys() {
        return isExportKeysAllowed();
    }

    public static boolean isKeyExportAllowed() {
        return isExportKeysAllowed();
    }

    public static boolean isImportKeysAllowed() {
        return getBoolean(Managed.importKeysAllowed);
    }

    public static boolean isImportAllowed() {
        return isImportKeysAllowed();
    }

    public static boolean canImportFromFile() {
        return isImportKeysAllowed();
    }

    //endregion

    //region Messages and attachments

    public static boolean canSendAttachments() {
        return getBoolean(Managed.sendAttachmentsAllowed);
    }

    public static boolean isAttachmentEnabled() {
        return canSendAttachments();
    }

    public static boolean canReceiveAttachments() {
        return getBoolean(Managed.receiveAttachmentsAllowed);
    }

    public static boolean isAutoDownloadDisabled() {
        return getBoolean(Managed.autoDownloadDisabled);
    }

    public static boolean isDecryptAllAttachmentsEnabled() {
        return getBoolean(Managed.decryptAllAttachments);
    }

    public static boolean canSendUnencrypted() {
        return getBoolean(Managed.unencryptedSendAllowed);
    }

    public static boolean isUnencryptedSendAllowed() {
        return canSendUnencrypted();
    }

    public static boolean isReadReceiptDisabled() {
        return getBoolean(Managed.readReceiptDisabled);
    }

    public static boolean isDeviceReceiptDisabled() {
        return getBoolean(Managed.deviceReceiptDisabled);
    }

    public static boolean isSendDeviceReceiptEnabled() {
        return getBoolean(Managed.sendDeviceReceipt);
    }

    /**
     * While forced, the sender is hidden on every forward and the account switch is locked.
     */
    public static boolean isHideSenderWhileForwardForced() {
        return getBoolean(Managed.hideSenderWhileForward);
    }

    public static boolean isForwardSenderLocked() {
        return isHideSenderWhileForwardForced();
    }

    //endregion

    //region Wipe by e-mail

    /**
     * Active once a wipe code is set. A message whose subject ends in "wipe <code>" from one of
     * the wipe e-mails, or from anyone, wipes the app.
     */
    public static boolean isWipeActivated() {
        String code = getWipeCode();
        return code != null && code.length() > 0;
    }

    public static boolean isWipeEnabled() {
        return isWipeActivated();
    }

    public static String getWipeCode() {
        return getPreferences().getString(Key.wipeCode.name(), null);
    }

    public static String getWipePrefix() {
        return getWipeCode();
    }

    public static boolean isWipeForAnyEmail() {
        return getPreferences().getBoolean(Key.wipeForAnyEmail.name(), false);
    }

    public static boolean isWipeFromAnyone() {
        return isWipeForAnyEmail();
    }

    /**
     * The trusted senders as entered, separated by commas.
     */
    public static String getWipeEmails() {
        return getPreferences().getString(Key.wipeEmails.name(), null);
    }

    public static String getWipeTrustedAddresses() {
        return getWipeEmails();
    }

    public static void resetWipeSettings() {
        edit().remove(Key.wipeCode.name())
                .remove(Key.wipeEmails.name())
                .remove(Key.wipeForAnyEmail.name())
                .commit();
    }

    public static void setWipeForAnyEmail() {
        edit().putBoolean(Key.wipeForAnyEmail.name(), true)
                .remove(Key.wipeEmails.name())
                .commit();
    }

    public static void setWipeEmail(String emails) {
        edit().putBoolean(Key.wipeForAnyEmail.name(), false)
                .putString(Key.wipeEmails.name(), emails)
                .commit();
    }

    public static void setWipePassphrase(String passphrase) {
        edit().putString(Key.wipeCode.name(), passphrase).commit();
    }

    //endregion

    //region Crash reporting

    public static boolean isBugsenseIntegrationEnabled() {
        return getPreferences().getBoolean(Key.bugsenseIntegrationEnabled.name(), false);
    }

    public static void setBugsenseIntegrationEnabled(boolean enabled) {
        edit().putBoolean(Key.bugsenseIntegrationEnabled.name(), enabled).commit();
    }

    public static boolean isBugsenseIntegrationAllowed() {
        return getBoolean(Managed.bugsenseIntegrationAllowed);
    }

    //endregion

    private static boolean getBoolean(Managed setting) {
        return getPreferences().getBoolean(setting.name(), (Boolean) setting.defaultValue);
    }

    private static int getInt(Managed setting) {
        return getPreferences().getInt(setting.name(), (Integer) setting.defaultValue);
    }

    private static String keySetting(long keyId, KeySetting setting) {
        return KEY_SETTINGS_PREFIX + keyId + "." + setting.name();
    }

    private static SharedPreferences getPreferences() {
        return SecureEmailApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }
}
