/*
 * Builds the application-wide settings screen from the global_preferences XML and ties each switch
 * and list to values held in AppSettings, SecureEmailApplication and the account Preferences.
 * onCreatePreferences reads the current values into the widgets, trims or removes items based on
 * supported languages, OS level, device-admin state and account count, and attaches the shared
 * mListener. That listener dispatches on the preference key through SettingsKeys and returns
 * whether the widget should keep the new value. Lock and cached-key changes open dialogs whose
 * callbacks set the switches afterwards, onResume refreshes state that can change outside this
 * screen, and onPause saves the chosen language.
 */
package com.ixderia.secureemail.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.analytics.AnalyticsManager;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.ChangeLockPasswordDialog;
import com.ixderia.secureemail.fragment.dialog.CreateLockPasswordDialog;
import com.ixderia.secureemail.fragment.dialog.DisableLockDialog;
import com.ixderia.secureemail.fragment.dialog.ManualWipePrefsDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.model.KeyUpdateFlow;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.service.SyncCachedKeysService;
import com.ixderia.secureemail.util.PasswordGate;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.util.XiaomiBatteryHelper;
import com.ixderia.secureemailsync.network.SyncService;
import com.ixderia.secureemailsync.network.discovery.Broadcaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Language list; its value is written to the application settings in saveSettings during
     * onPause, not when the user picks it.
     */
    private ListPreference mLanguage;
    SwitchPreferenceCompat mLockApp;
    /**
     * Enabled exactly while the lock switch is on; the dialog callbacks keep the two in step.
     */
    Preference mChangeLockPassword;
    private SwitchPreferenceCompat mComputerSync;
    private SwitchPreferenceCompat mDisableAppOptimisation;
    private SwitchPreferenceCompat mCachedKeys;
    /**
     * Enabled only while cached keys are in use, both at creation and from the useCachedKeys
     * branch of mListener.
     */
    ListPreference mKeyUpdateFlow;

    /**
     * Request code handed to DeviceAdminHelper.requestDeviceAdmin when the wipe item is clicked.
     */
    static final int ACTIVATION_REQUEST = 47;
    /**
     * Returning true lets the preference keep and show newValue, false leaves the widget
     * unchanged; SettingsKeys.valueOf throws for a key that is not an enum constant, so only
     * preferences with matching keys may use this listener.
     */
    Preference.OnPreferenceChangeListener mListener = (preference, newValue) -> {
        boolean valueSaved = false;
        switch (SettingsKeys.valueOf(preference.getKey())) {
            case bugsence_integration:
                AppSettings.setBugsenseIntegrationEnabled((Boolean) newValue);
                AnalyticsManager.getInstance().configure(SecureEmailApplication.getInstance(), false, null, (Boolean) newValue);
                valueSaved = true;
                break;
            case lock_preference:
                // Returns true at once although the dialog is still open; its callbacks reset the
                // switch on cancel or on a wrong password.
                if ((Boolean) newValue) {
                    enableLockPassCheck();
                } else {
                    disableLockPassCheck();
                }
                valueSaved = true;
                break;
            case fontSizeRatio:
                String data = newValue.toString();
                preference.setSummary(data);
                // Entry values are the font size names (see onCreatePreferences), so the index of
                // the chosen name points into the parallel font_sizes_values array: if position 2
                // holds 125, the ratio becomes 1.25.
                int position = ((ListPreference) preference).findIndexOfValue(data);
                SecureEmailApplication.setFontSizeRatio(getResources().getIntArray(R.array.font_sizes_values)[position] / 100f);
                Activity activity = getActivity();
                // Only the main activity can redraw with the new font ratio; other hosts pick it
                // up later.
                if (activity instanceof SEMainActivity) {
                    ((SEMainActivity) activity).refresh();
                }
                valueSaved = true;
                break;
            case computerSync:
                SecureEmailApplication.setComputerSync((Boolean) newValue);
                // The flag is persisted before sync starts; turning it off sends a local
                // SECUREEMAIL_KEYS_SYNC_CLOSED broadcast for receivers to stop sync.
                SecureEmailApplication.save();
                if ((Boolean) newValue) {
                    SyncService.startSync(getActivity());
                    Broadcaster.startBroadcast();
                } else {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_KEYS_SYNC_CLOSED.name()));
                }
                valueSaved = true;
                break;
            case useCachedKeys:
                // Turning on asks for confirmation first; the switch already shows on, and
                // revertCachedKeysCheck turns it back if the user declines.
                if ((Boolean) newValue) {
                    enableCachedKeys();
                } else {
                    SecureEmailApplication.setUseCachedKeys(false);
                    mKeyUpdateFlow.setEnabled(false);
                }
                valueSaved = true;
                break;
            case keyUpdateFlow:
                // Entry values come from KeyUpdateFlow.listValues, and valueOf maps the chosen
                // string back to its constant.
                KeyUpdateFlow flow = KeyUpdateFlow.valueOf(newValue.toString());
                preference.setSummary(flow.getStringRes());
                SecureEmailApplication.setCachedKeysUpdateFlowType(flow);
                SecureEmailApplication.save();
                valueSaved = true;
                break;
            case defaultAccount:
                // Entry values are account UUIDs, so the lookup returns the account the user
                // picked.
                data = newValue.toString();
                Preferences preferences = Preferences.getPreferences(getActivity());
                Account account = preferences.getAccount(data);
                preference.setSummary(account.getDescription());
                preferences.setDefaultAccount(account);
                valueSaved = true;
                break;
            case disable_power_optimisation:
                // Only opens the system battery screen; returning false keeps the switch
                // unchanged, and onResume sets it from the real state when the user comes back.
                startActivity(XiaomiBatteryHelper.getBatteryOptimizationIntent(getActivity(), true));
                valueSaved = false;
                break;
        }

        return valueSaved;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to run and hide the activity's unrelated menu items.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.global_preferences);
        mLanguage = (ListPreference) findPreference(SettingsKeys.language.name());
        // Copied into ArrayLists because the lists from Arrays.asList are fixed-size and cannot
        // have items removed.
        List<CharSequence> entries = new ArrayList<>(Arrays.asList(mLanguage.getEntries()));
        List<CharSequence> values = new ArrayList<>(Arrays.asList(mLanguage.getEntryValues()));
        String[] supported = getResources().getStringArray(R.array.supported_languages);
        Set<String> sup = new HashSet<>(Arrays.asList(supported));

        // Keep only the languages listed as supported
        for (int i = entries.size() - 1; i > -1; i--) {
            if (!sup.contains(values.get(i).toString())) {
                entries.remove(i);
                values.remove(i);
            }
        }
        // The trimmed lists are turned back into the arrays ListPreference needs.
        CharSequence[] entryChars = new CharSequence[entries.size()];
        entryChars = entries.toArray(entryChars);
        CharSequence[] valueChars = new CharSequence[values.size()];
        valueChars = values.toArray(valueChars);

        // The language list gets its own PreferenceChangeListener, which restarts the activity,
        // instead of mListener.
        initListPreference(mLanguage, SecureEmailApplication.getK9Language(), entryChars, valueChars);
        mChangeLockPassword = findPreference(SettingsKeys.lock_password_preference.name());
        mLockApp = (SwitchPreferenceCompat) findPreference(SettingsKeys.lock_preference.name());
        mLockApp.setChecked(AppSettings.isLockEnabled());
        mChangeLockPassword.setEnabled(mLockApp.isChecked());
        mLockApp.setOnPreferenceChangeListener(mListener);
        PreferenceCategory administrationPreferences = (PreferenceCategory) findPreference(SettingsKeys.administration_preferences.name());
        Preference wipeDevice = findPreference(SettingsKeys.wipe.name());
        // On a secure OS the wipe item is removed; otherwise it is disabled once device admin is
        // already active, a check that onResume repeats.
        if (DeviceAdminHelper.isSecureOS()) {
            administrationPreferences.removePreference(wipeDevice);
        } else {
            boolean active = DeviceAdminHelper.isDeviceAdminActive(getActivity());
            if (active) {
                wipeDevice.setEnabled(false);
            }
        }
        mDisableAppOptimisation = (SwitchPreferenceCompat) findPreference(SettingsKeys.disable_power_optimisation.name());
        // Below API 23 the battery switch is removed and no listener is attached; onResume touches
        // it only under the same version check.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            administrationPreferences.removePreference(mDisableAppOptimisation);
        } else {
            mDisableAppOptimisation.setOnPreferenceChangeListener(mListener);
        }
        mComputerSync = (SwitchPreferenceCompat) findPreference(SettingsKeys.computerSync.name());
        mComputerSync.setChecked(SecureEmailApplication.getComputerSync());
        mComputerSync.setOnPreferenceChangeListener(mListener);
        SwitchPreferenceCompat bugsenceIntegration = (SwitchPreferenceCompat) findPreference(SettingsKeys.bugsence_integration.name());
        bugsenceIntegration.setChecked(AppSettings.isBugsenseIntegrationEnabled());
        bugsenceIntegration.setOnPreferenceChangeListener(mListener);
        // Checked state follows the user's choice, while whether it can be changed at all follows
        // the separate allowed flag.
        bugsenceIntegration.setEnabled(AppSettings.isBugsenseIntegrationAllowed());
        ListPreference fontSizeRatio = (ListPreference) findPreference(SettingsKeys.fontSizeRatio.name());
        fontSizeRatio.setEntries(R.array.font_sizes_names);
        // Names serve as both entries and values, so the stored value is the display name and the
        // numeric ratio is found by position.
        fontSizeRatio.setEntryValues(R.array.font_sizes_names);
        int[] fontSizeRatioData = getResources().getIntArray(R.array.font_sizes_values);
        // Matches the stored ratio scaled by 100 against font_sizes_values, so a ratio of 1.25
        // selects the name at the position holding 125; with no match the XML defaults stay.
        for (int i = 0; i < fontSizeRatioData.length; i++) {
            if (fontSizeRatioData[i] == (int) (SecureEmailApplication.getFontSizeRatio() * 100)) {
                fontSizeRatio.setValue(getResources().getStringArray(R.array.font_sizes_names)[i]);
                fontSizeRatio.setSummary(getResources().getStringArray(R.array.font_sizes_names)[i]);
                break;
            }
        }
        fontSizeRatio.setOnPreferenceChangeListener(mListener);
        mCachedKeys = (SwitchPreferenceCompat) findPreference(SettingsKeys.useCachedKeys.name());
        mCachedKeys.setChecked(SecureEmailApplication.getUseCachedKeys());
        mCachedKeys.setOnPreferenceChangeListener(mListener);

        mKeyUpdateFlow = (ListPreference) findPreference(SettingsKeys.keyUpdateFlow.name());
        mKeyUpdateFlow.setEnabled(SecureEmailApplication.getUseCachedKeys());
        mKeyUpdateFlow.setEntries(KeyUpdateFlow.listNames(getActivity()));
        mKeyUpdateFlow.setEntryValues(KeyUpdateFlow.listValues());
        // Selecting by ordinal requires listValues to list the constants in their declaration
        // order.
        mKeyUpdateFlow.setValueIndex(SecureEmailApplication.getCachedKeysUpdateFlowType().ordinal());
        mKeyUpdateFlow.setSummary(SecureEmailApplication.getCachedKeysUpdateFlowType().getStringRes());
        mKeyUpdateFlow.setOnPreferenceChangeListener(mListener);

        Preferences preferences = Preferences.getPreferences(getActivity());
        Account[] accounts = preferences.getAccounts();
        ListPreference defaultAccountPreference = (ListPreference) findPreference(SettingsKeys.defaultAccount.name());
        // A default account choice only makes sense with two or more accounts; with one or none
        // the item is removed from the screen.
        if (accounts.length > 1) {
            Account defaultAccount = preferences.getDefaultAccount();
            String[] entriesValues = new String[accounts.length];
            String[] entryValuesValue = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                entriesValues[i] = accounts[i].getDescription();
                entryValuesValue[i] = accounts[i].getUuid();
            }
            defaultAccountPreference.setEntries(entriesValues);
            defaultAccountPreference.setEntryValues(entryValuesValue);
            defaultAccountPreference.setSummary(defaultAccount.getDescription());
            defaultAccountPreference.setValue(defaultAccount.getUuid());
            defaultAccountPreference.setOnPreferenceChangeListener(mListener);
        } else {
            PreferenceCategory globalPreferences = (PreferenceCategory) findPreference(SettingsKeys.global_preferences.name());
            globalPreferences.removePreference(defaultAccountPreference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so that availability decided elsewhere hides the sync switch.
        if (!AppSettings.isComputerSyncAvailable()) {
            PreferenceCategory keysSettings = (PreferenceCategory) findPreference(SettingsKeys.keystore_settings.name());
            keysSettings.removePreference(mComputerSync);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Reflects the real system state, which may have changed on the screen opened by the
            // battery branch of mListener.
            mDisableAppOptimisation.setChecked(XiaomiBatteryHelper.isIgnoringBatteryOptimizations2(getActivity()));
        }

        if (!DeviceAdminHelper.isSecureOS()) {
            Preference wipeDevice = findPreference(SettingsKeys.wipe.name());
            // Re-read because the user may have granted device admin in the system activity
            // started from the wipe item.
            wipeDevice.setEnabled(!DeviceAdminHelper.isDeviceAdminActive(getActivity()));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Clicks on wipe, lock_password_preference and manual_wipe are consumed here; other keys
        // go to the default handling, but each clicked key must still be a SettingsKeys name.
        boolean preferenceClickHandled = true;
        switch (SettingsKeys.valueOf(preference.getKey())) {
            case wipe: {
                activateAdmin();
                break;
            }
            case lock_password_preference: {
                showChangeLockPasswordDialog();
                break;
            }
            case manual_wipe: {
                ManualWipePrefsDialog.show((BaseActivity) getActivity());
                break;
            }
            default:
                preferenceClickHandled = super.onPreferenceTreeClick(preference);
        }
        return preferenceClickHandled;
    }

    /**
     * The new password is stored only if the old one passes PasswordGate; on failure or cancel
     * nothing changes and no message is shown.
     */
    private void showChangeLockPasswordDialog() {
        ChangeLockPasswordDialog.getInstance(new ChangeLockPasswordDialog.OnPasswordChangeListener() {
            @Override
            public void onPositiveClick(String lastPassword, String newPassword) {
                if (PasswordGate.verifyPassword(lastPassword)) {
                    AppSettings.setLockPassword(newPassword);
                    ((BaseActivity) getActivity()).showToast(getString(R.string.lock_pass_changed), true);
                }
            }

            @Override
            public void onNegativeClick() {

            }
        }).show(getFragmentManager(), DialogType.CHANGE_LOCK_PASSWORD.name());
    }

    /**
     * Confirmation dialog whose buttons route to confirmEnableCachedKeys or revertCachedKeysCheck.
     */
    final void enableCachedKeys() {
        YesNoDialog.newInstance(R.string.preference_cache_keys, R.string.preference_cache_keys_confirm)
                .onPositiveClick(() -> confirmEnableCachedKeys())
                .onNegativeClick(() -> revertCachedKeysCheck())
                .show(getFragmentManager(), DialogType.ERROR_DIALOG.name());
    }

    /**
     * The guard keeps an already active setting from scheduling the sync task a second time.
     */
    void confirmEnableCachedKeys() {
        if (!SecureEmailApplication.getUseCachedKeys()) {
            SecureEmailApplication.setUseCachedKeys(true);
            // Schedules the background sync of cached keys, enables the update flow list and
            // persists the flag.
            SyncCachedKeysService.scheduleTask(getActivity());
            mKeyUpdateFlow.setEnabled(true);
            SecureEmailApplication.save();
        }
    }

    /**
     * Sets the switch back to the stored flag, which is still false when the user declined.
     */
    void revertCachedKeysCheck() {
        mCachedKeys.setChecked(SecureEmailApplication.getUseCachedKeys());
    }

    /**
     * On confirm stores the password, turns the lock on and sets the timeout in seconds before
     * enabling password changes; cancelling turns the switch back off.
     */
    final void enableLockPassCheck() {
        CreateLockPasswordDialog.getInstance(new PassphraseRequestListener() {

            @Override
            public void onPositiveClick(String password, int seconds) {
                AppSettings.setLockPassword(password);
                AppSettings.setLockEnabled(true);
                AppSettings.setLockTimeout(seconds);

                mChangeLockPassword.setEnabled(true);
                ((BaseActivity) getActivity()).showToast(getString(R.string.lock_pass_activated), true);
            }

            @Override
            public void onNegativeClick() {
                mLockApp.setChecked(false);
                mChangeLockPassword.setEnabled(false);
            }
        }).show(getFragmentManager(), DialogType.CREATE_LOCK_PASSWORD.name());
    }

    /**
     * Turning the lock off needs the current password; a wrong password or cancel puts the switch
     * and the change-password item back on.
     */
    final void disableLockPassCheck() {
        DisableLockDialog.getInstance(new PassphraseRequestListener() {
            @Override
            public void onPositiveClick(String password, int seconds) {
                if (PasswordGate.verifyPassword(password)) {
                    AppSettings.disableLock();
                    mLockApp.setChecked(false);
                    mChangeLockPassword.setEnabled(false);
                    ((BaseActivity) getActivity()).showToast(getString(R.string.lock_pass_deactivated), true);
                } else {
                    mLockApp.setChecked(true);
                    mChangeLockPassword.setEnabled(true);
                }
            }

            @Override
            public void onNegativeClick() {
                mLockApp.setChecked(true);
                mChangeLockPassword.setEnabled(true);
            }
        }).show(getFragmentManager(), DialogType.DISABLE_APP_LOCK.name());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paints the list with the theme's screenBackground colour, with -1 as the fallback from
        // UiUtils.getThemeColor.
        Context context = getActivity();
        int colorId = UiUtils.getThemeColor(context, R.attr.screenBackground, -1);
        view.setBackgroundColor(colorId);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks the system to make this app a device admin; the wipe item is re-enabled or disabled
     * from the result in onResume.
     */
    private void activateAdmin() {
        DeviceAdminHelper.requestDeviceAdmin(getActivity(), this, ACTIVATION_REQUEST);
    }

    /**
     * Persists the language picked in mLanguage; called from onPause so leaving the screen saves
     * it.
     */
    private void saveSettings() {
        SecureEmailApplication.setK9Language(mLanguage.getValue());
        SecureEmailApplication.save();
    }

    @Override
    public void onPause() {
        saveSettings();
        super.onPause();
    }

    /**
     * The key argument is the value to select, and the summary then shows the entry paired with
     * it.
     */
    protected void initListPreference(ListPreference stringPref, String key, CharSequence[] entries, CharSequence[] entryValues) {
        stringPref.setEntries(entries);
        stringPref.setEntryValues(entryValues);
        stringPref.setValue(key);
        stringPref.setSummary(stringPref.getEntry());
        stringPref.setOnPreferenceChangeListener(new PreferenceChangeListener(stringPref));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity's menu is shared with other screens, so its actions are hidden here; each
        // id must exist in that menu or findItem returns null.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Listener for the language list: it shows and stores the new value itself, then restarts the
     * main activity so the language is applied.
     */
    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        private ListPreference mPrefView;

        private PreferenceChangeListener(ListPreference PrefView) {
            mPrefView = PrefView;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String entryValue = newValue.toString();
            int index = mPrefView.findIndexOfValue(entryValue);
            mPrefView.setSummary(mPrefView.getEntries()[index]);
            mPrefView.setValue(entryValue);
            ((SEMainActivity) getActivity()).restart();
            // Returning false stops the framework from storing the value again, since setValue
            // already did it.
            return false;
        }
    }

    /**
     * Constant names must equal the android:key strings in global_preferences, because
     * findPreference uses name() and the listeners map keys back with valueOf.
     */
    public enum SettingsKeys {
        language,
        wipe,
        manual_wipe,
        lock_preference,
        lock_password_preference,
        bugsence_integration,
        fontSizeRatio,
        computerSync,
        useCachedKeys,
        administration_preferences,
        sync_preferences,
        defaultAccount,
        global_preferences,
        disable_power_optimisation,
        keyUpdateFlow,
        keystore_settings
    }
}
