/*
 * Checks two account settings behaviors through the real UI. A new description becomes the account
 * name in the drawer, and a signature typed on the composition screen ends the body of a new
 * message. An empty description is refused with a toast. Each test starts from
 * openAccountSettings, which gives a fresh store, one account and a main activity showing account
 * settings. typeDescription drives the description's edit dialog, and find walks the fragment tree
 * to reach the settings fragment.
 */
package com.ixderia.secureemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.AccountSetupComposition;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void descriptionAndSignatureShowInTheDrawerAndTheComposer() {
        ActivityController<SEMainActivity> main = openAccountSettings();
        AccountSettingsFragment settings = find(main.get().getSupportFragmentManager());
        typeDescription(main.get(), settings, "Work mail");
        assertEquals("Work mail", ((TextView) main.get().findViewById(R.id.drawer_account_name)).getText().toString());

        // the composition screen opens over the settings; the user types a signature and goes back
        settings.findPreference("composition").performClick();
        // Robolectric records the started activity without launching it, so the composition
        // activity is built from that intent and the main activity is paused and stopped as a real
        // switch would do.
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<AccountSetupComposition> composition =
                Robolectric.buildActivity(AccountSetupComposition.class, intent).setup();
        ((EditText) composition.get().findViewById(R.id.composition_signature)).setText("Alice, sales");
        // The signature must be kept by the back press, since the activity is destroyed right
        // after. The main activity then restarts and resumes before the composer is opened.
        composition.get().onBackPressed();
        composition.pause().stop().destroy();
        main.restart().start().resume();
        idle();

        // real spinners report a selection only when it changes, as the composer's format spinner expects
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Selects drawer position 0 on the main screen before the compose button is clicked.
        main.get().selectItem(0);
        idle();
        main.get().findViewById(R.id.fab).performClick();
        // The composer is built from the intent the button started. The assertion message prints
        // the whole body if it does not end with the signature.
        SEMessageComposeHTML composer = Robolectric.buildActivity(SEMessageComposeHTML.class,
                Shadows.shadowOf(main.get()).getNextStartedActivity()).setup().get();
        String body = ((EditText) composer.findViewById(R.id.plain_editor)).getText().toString();
        assertTrue(body, body.endsWith("Alice, sales"));
    }

    @Test
    public void emptyDescriptionIsRefused() {
        ActivityController<SEMainActivity> main = openAccountSettings();
        AccountSettingsFragment settings = find(main.get().getSupportFragmentManager());
        typeDescription(main.get(), settings, "");

        // Besides the error toast, the summary still shows the account address, which shows that
        // the empty description was not stored.
        assertEquals(main.get().getString(R.string.account_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals("alice@mail.test", settings.findPreference("account_description").getSummary().toString());
    }

    private static ActivityController<SEMainActivity> openAccountSettings() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Alice-pass1");
        TestAccounts.bindable(MessageControlService.class);
        // Drained after opening account settings so the fragment exists when callers search for
        // it.
        ActivityController<SEMainActivity> main = Robolectric.buildActivity(SEMainActivity.class).setup();
        main.get().openPreviousFragment(DrawerItem.ACCOUNT_SETTINGS);
        idle();
        return main;
    }

    /** Taps the account name, types into its dialog and presses OK. */
    private static void typeDescription(SEMainActivity main, AccountSettingsFragment settings, String text) {
        // The dialog fragment is found under the fixed tag the support preference library uses for
        // preference dialogs. Its text field is android.R.id.edit, and OK is the positive button.
        settings.findPreference("account_description").performClick();
        idle();
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first over each fragment and then its child fragments; returns the first
     * AccountSettingsFragment found, or null when there is none.
     */
    private static AccountSettingsFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof AccountSettingsFragment) {
                return (AccountSettingsFragment) fragment;
            }
            AccountSettingsFragment child = find(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
