/*
 * Enables the app lock from the settings screen and checks that the password is asked for again
 * after the unlock time runs out. The test creates the password through the CREATE_LOCK_PASSWORD
 * dialog, sets the timeout to zero and pauses and resumes the main activity to bring up
 * REQUEST_PASSWORD. It then enters a wrong password and the right one, checking the
 * incorrect-password counter in AppSettings each time. dialog fetches a dialog fragment's Dialog
 * by tag and fails with the tag as message when the fragment is missing.
 */
package com.ixderia.secureemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.TipsActivity;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.settings.ApplicationSettingsFragment;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Test
    public void lockIsSetInSettingsAndAskedForAfterTheTimeout() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        ActivityController<SEMainActivity> controller = Robolectric.buildActivity(SEMainActivity.class).setup();
        SEMainActivity main = controller.get();
        // the first start shows the tips
        Robolectric.buildActivity(TipsActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        main.openPreviousFragment(DrawerItem.SETTINGS);
        idle();

        // The settings fragment may sit inside another fragment, so it is searched for in the
        // fragment tree rather than taken from the top-level list.
        ApplicationSettingsFragment settings = TestAccounts.find(main.getSupportFragmentManager(),
                ApplicationSettingsFragment.class);
        SwitchPreferenceCompat lock = (SwitchPreferenceCompat) settings.findPreference("lock_preference");
        // Clicking the switch opens the create dialog, which is registered in the settings
        // fragment's own manager.
        lock.performClick();
        idle();
        AlertDialog create = (AlertDialog) dialog(settings.getFragmentManager(), "CREATE_LOCK_PASSWORD");
        ((EditText) create.findViewById(R.id.password_textField)).setText("lock-1234");
        ((EditText) create.findViewById(R.id.lock_password_again)).setText("lock-1234");
        // Both fields hold the same text; confirming must turn the lock on and store exactly that
        // password.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppSettings.isLockEnabled());
        assertEquals("lock-1234", AppSettings.getLockPassword());

        // the unlock has run out: coming back to the screen asks for the password
        AppSettings.setLockTimeout(0);
        controller.pause().resume();
        idle();
        AlertDialog ask = (AlertDialog) dialog(main.getSupportFragmentManager(), "REQUEST_PASSWORD");
        ((EditText) ask.findViewById(R.id.password_textField)).setText("wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One wrong entry must raise the counter to 1 and show a toast whose text contains "4".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("4"));
        assertEquals(1, AppSettings.getIncorrectPasswordCount());

        // The request dialog is fetched again after the failed try. The right password must reset
        // the counter to 0 without finishing the main activity.
        ask = (AlertDialog) dialog(main.getSupportFragmentManager(), "REQUEST_PASSWORD");
        ((EditText) ask.findViewById(R.id.password_textField)).setText("lock-1234");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, AppSettings.getIncorrectPasswordCount());
        assertFalse(main.isFinishing());
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the Dialog of the DialogFragment registered under tag, failing the test with the tag
     * as message if none is.
     */
    private static Dialog dialog(FragmentManager manager, String tag) {
        DialogFragment fragment = (DialogFragment) manager.findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }
}
