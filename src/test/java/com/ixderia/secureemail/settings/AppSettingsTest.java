/*
 * Exercises the application settings screen in three steps. When remote wipe is on, the manual
 * wipe dialog shows the configured code. A font size choice sets the app-wide font ratio, and a
 * language choice recreates the main activity and keeps the language in the application and in
 * default shared preferences. Preference changes go through callChangeListener, which runs the
 * preference's listener without a click. find searches the fragment tree depth-first for the
 * settings fragment.
 */
package com.ixderia.secureemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.settings.ApplicationSettingsFragment;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void fontSizeAndLanguageAreStoredAndActedOn() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        ActivityController<SEMainActivity> controller = Robolectric.buildActivity(SEMainActivity.class).setup();
        controller.get().openPreviousFragment(DrawerItem.SETTINGS);
        idle();
        ApplicationSettingsFragment settings = find(controller.get().getSupportFragmentManager());

        // an activated remote wipe tells its code
        AppSettings.setWipeForAnyEmail();
        AppSettings.setWipePassphrase("tornado88");
        settings.findPreference("manual_wipe").performClick();
        idle();
        DialogFragment wipe = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(DialogType.MANUAL_WIPE_SETTINGS.name());
        assertEquals("Remote wipe is on. Send an email with the code tornado88 to wipe the app data.",
                ((TextView) wipe.getView().findViewById(R.id.wipe_settings_text)).getText().toString());

        ListPreference fontSize = (ListPreference) settings.findPreference("fontSizeRatio");
        // "Large" must map to a ratio of 1.15, compared with a tolerance of 0.001 for float
        // rounding.
        fontSize.callChangeListener("Large");
        assertEquals(1.15f, SecureEmailApplication.getFontSizeRatio(), 0.001f);

        // The old instance is kept so the test can check that the controller holds a new activity
        // after the language change.
        SEMainActivity before = controller.get();
        ListPreference language = (ListPreference) settings.findPreference("language");
        language.callChangeListener("en");
        // Idle lets the posted recreation run before the controller is read again.
        idle();
        // the main screen is made again in the new language, and the choice is kept
        assertNotSame(before, controller.get());
        assertEquals("en", SecureEmailApplication.getK9Language());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("language", null));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first over each fragment and then its child fragments; returns the first
     * ApplicationSettingsFragment found, or null when there is none.
     */
    private static ApplicationSettingsFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ApplicationSettingsFragment) {
                return (ApplicationSettingsFragment) fragment;
            }
            ApplicationSettingsFragment child = find(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
