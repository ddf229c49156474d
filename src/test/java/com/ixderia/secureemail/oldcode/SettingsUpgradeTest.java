/*
 * Checks that PreferencesSupport.updatePreferences, given preferences marked settingsVersion 2
 * with global addTimestamp and useContactsNames values, copies those values onto an existing
 * account. The account's setters are given the opposite values first, so the assertions pass only
 * if the global values were moved onto it.
 */
package com.ixderia.secureemail.oldcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {

    @Test
    public void settingsKeptForAllAccountsByAnOlderVersionMoveToEachAccount() {
        TestAccounts.freshMailStore();
        Account alice = TestAccounts.create("alice@mail.test", "Alice-pass1");
        alice.setAddTimestamp(false);
        alice.setUseContactsNames(true);
        Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
        // Keys are named after AccountSettingsFragment.Keys entries; commit writes them
        // synchronously, so they are stored before the upgrade runs.
        preferences.getPreferences().edit()
                .putInt("settingsVersion", 2)
                .putBoolean(AccountSettingsFragment.Keys.addTimestamp.name(), true)
                .putBoolean(AccountSettingsFragment.Keys.useContactsNames.name(), false)
                .commit();

        // as the app does at start
        PreferencesSupport.updatePreferences(preferences);
        Account upgraded = preferences.getAccount(alice.getUuid());
        assertTrue(upgraded.isAddTimestamp());
        assertFalse(upgraded.isUseContactsNames());
    }
}
