/*
 * Migrates stored settings forward from the saved settings version to version 10, one step per
 * version. updatePreferences reads the version, enters the switch at that case and falls through
 * each later case, so the steps run in order from the stored version onward. It then stores the
 * current version so the same steps don't run again. Several steps copy former global values onto
 * every Account, save each through the shared Preferences object, and then delete the old global
 * keys; others reset or remove per-account values.
 */
package com.ixderia.secureemail.oldcode;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.fragment.settings.ApplicationSettingsFragment;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.model.MessageContentDownload;
import com.ixderia.secureemail.util.AutodiscoverUtil;

class PreferencesSupport {

    private static final String SETTINGS_VERSION_KEY = "settingsVersion";
    private static final int CURRENT_VERSION = 10;


    static void updatePreferences(Preferences preferences) {
        // A missing key defaults to the current version, so storage without the key skips every
        // step and only has the key written. Example: a stored 7 runs V7ToV8, then V8ToV9, then
        // V9ToV10.
        int settingsVersionNr = preferences.getPreferences().getInt(SETTINGS_VERSION_KEY, CURRENT_VERSION);

        // No case ends in break, which is what chains the steps. A stored value outside 1 to 9
        // matches no case, and only the version is rewritten.
        switch (settingsVersionNr) {
            case 1:
                updateV1ToV2(preferences);

            case 2:
                updateV2ToV3(preferences);

            case 3:
                updateV3ToV4(preferences);

            case 4:
                updateV4ToV5(preferences);

            case 5:
                updateV5ToV6(preferences);

            case 6:
                // no changes

            case 7:
                updateV7ToV8(preferences);

            case 8:
                updateV8ToV9(preferences);

            case 9:
                updateV9ToV10(preferences);
        }

        // This runs whether or not any step ran. apply stores the value asynchronously, and the
        // thread started by the V4 step may still be running at this point.
        preferences.getPreferences().edit().putInt(SETTINGS_VERSION_KEY, CURRENT_VERSION).apply();
    }

    private static void updateV1ToV2(Preferences preferences) {
        SharedPreferences pref = preferences.getPreferences();
        boolean syncFoldersOnly = pref.getBoolean(AccountSettingsFragment.Keys.syncPrimaryFoldersOnly.name(), true);
        // The stored int is used as an index into MessageContentDownload.values(). The default is
        // the index of ALWAYS.
        MessageContentDownload downloadContent = MessageContentDownload.values()[pref.getInt(AccountSettingsFragment.Keys.downloadEmailsInBgState.name(), MessageContentDownload.ALWAYS.ordinal())];
        boolean downloadAttachments = pref.getBoolean(AccountSettingsFragment.Keys.downloadAttachmentsAutomatically.name(), true);
        for (Account account : preferences.getAccounts()) {
            account.setSyncPrimaryFoldersOnly(syncFoldersOnly);
            account.setDownloadEmailsInBg(downloadContent);
            account.setDownloadAttachmentsAutomatically(downloadAttachments);
            account.save(preferences);
        }


        // The old global keys are removed only after their values were read and copied to each
        // account.
        pref.edit()
                .remove(AccountSettingsFragment.Keys.syncPrimaryFoldersOnly.name())
                .remove(AccountSettingsFragment.Keys.downloadEmailsInBgState.name())
                .remove(AccountSettingsFragment.Keys.downloadAttachmentsAutomatically.name())
                .apply();
    }

    private static void updateV2ToV3(Preferences preferences) {
        SharedPreferences pref = preferences.getPreferences();
        // Both flags default to true when the global key is absent.
        boolean addTimestamp = pref.getBoolean(AccountSettingsFragment.Keys.addTimestamp.name(), true);
        boolean useContacts = pref.getBoolean(AccountSettingsFragment.Keys.useContactsNames.name(), true);

        for (Account account : preferences.getAccounts()) {
            account.setAddTimestamp(addTimestamp);
            account.setUseContactsNames(useContacts);
            account.save(preferences);
        }

        pref.edit()
                .remove(AccountSettingsFragment.Keys.addTimestamp.name())
                .remove(AccountSettingsFragment.Keys.useContactsNames.name())
                .apply();
    }

    private static void updateV3ToV4(Preferences preferences) {
        SharedPreferences pref = preferences.getPreferences();
        boolean soundNotification = pref.getBoolean(AccountSettingsFragment.Keys.soundNotification.name(), true);
        boolean vibrateNotification = pref.getBoolean(AccountSettingsFragment.Keys.vibrateNotification.name(), true);
        // All defaults are true except the extreme LED flag (false); the LED colour defaults to
        // white.
        boolean ledExtremeNotification = pref.getBoolean(AccountSettingsFragment.Keys.ledNotificationExtreme.name(), false);
        boolean ledNotification = pref.getBoolean(AccountSettingsFragment.Keys.ledNotification.name(), true);
        int ledColor = pref.getInt(AccountSettingsFragment.Keys.ledColor.name(), Color.WHITE);
        boolean notification = pref.getBoolean(AccountSettingsFragment.Keys.notification.name(), true);

        for (Account account : preferences.getAccounts()) {
            account.setSoundNotification(soundNotification);
            account.setVibrateNotification(vibrateNotification);
            account.setLedNotification(ledNotification);
            account.setLedNotificationExtreme(ledExtremeNotification);
            account.setLedColor(ledColor);
            account.setNotification(notification);
            account.save(preferences);
        }

        pref.edit()
                .remove(AccountSettingsFragment.Keys.soundNotification.name())
                .remove(AccountSettingsFragment.Keys.vibrateNotification.name())
                .remove(AccountSettingsFragment.Keys.ledNotificationExtreme.name())
                .remove(AccountSettingsFragment.Keys.ledNotification.name())
                .remove(AccountSettingsFragment.Keys.ledColor.name())
                .remove(AccountSettingsFragment.Keys.notification.name())
                .apply();
    }

    private static void updateV4ToV5(Preferences preferences) {
        // Discovery runs on a new thread, and this method returns at once, so later steps and the
        // version write don't wait for it. Each account's credentials fill a JwsResult. The
        // account is saved with the found URL only when discoverServerUrl reports success;
        // otherwise it keeps its old URL.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Account account : preferences.getAccounts()) {
                    JwsResult result = new JwsResult();
                    result.login = account.getUsername();
                    result.password = account.getPassword();
                    result.email = account.getEmail();
                    result.displayName = account.getName();

                    if (AutodiscoverUtil.discoverServerUrl(result)) {
                        account.setUrl(result.url);
                        account.save(preferences);
                    }
                }
            }
        });
        t.start();
    }

    private static void updateV5ToV6(Preferences preferences) {
        // Every account is set to ALWAYS, whatever its earlier value.
        for (Account account : preferences.getAccounts()) {
            account.setDownloadEmailsInBg(MessageContentDownload.ALWAYS);
            account.save(preferences);
        }

        SharedPreferences sharedPreferences = preferences.getPreferences();
        // Cached keys are turned on both in the running application and in shared preferences, so
        // the value also holds after a restart.
        SecureEmailApplication.setUseCachedKeys(true);
        sharedPreferences.edit().putBoolean(ApplicationSettingsFragment.SettingsKeys.useCachedKeys.name(), true).apply();
    }

    private static void updateV7ToV8(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        for (Account account : preferences.getAccounts()) {
            String keyPrefix = account.getUuid();
            String periodicSyncField = ".periodicSync";
            // Each account's key is its UUID followed by ".periodicSync". All removals go through
            // one editor and are saved by a single apply.
            editor.remove(keyPrefix + periodicSyncField);
        }
        editor.apply();
    }

    private static void updateV8ToV9(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        for (Account account : preferences.getAccounts()) {
            // This swaps the two view types. Accounts using any other type stay unchanged and are
            // not saved.
            if (Account.InterfaceViewType.THREADED_VIEW == account.getInterfaceViewType()) {
                account.setInterfaceViewType(Account.InterfaceViewType.CHAT_VIEW);
                account.save(preferences);
            } else if (Account.InterfaceViewType.CHAT_VIEW == account.getInterfaceViewType()) {
                account.setInterfaceViewType(Account.InterfaceViewType.THREADED_VIEW);
                account.save(preferences);
            }
        }
        editor.apply();
    }

    private static void updateV9ToV10(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        for (Account account : preferences.getAccounts()) {
            // Every account is set to CHAT_VIEW, whatever its current type. When V8ToV9 ran just
            // before, this replaces the result of that swap.
            account.setInterfaceViewType(Account.InterfaceViewType.CHAT_VIEW);
            account.save(preferences);
        }
        editor.apply();
    }
}
