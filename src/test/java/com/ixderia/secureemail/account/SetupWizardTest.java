/*
 * Tests first-run setup started from the launcher. With an empty mail store, the main screen
 * starts the account wizard, and its login button shows the credentials form. One test signs in,
 * rotates the device on the naming step, and finishes into the main screen with one stored
 * account. The other test checks that Next is disabled while the password is empty, and that a
 * wrong password is refused without storing an account.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateAccountActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.fragment.init.SetupName;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    @Before
    public void setUp() {
        TestAccounts.freshMailStore();
    }

    /**
     * Returns the controller so a test can drive configuration changes. After a change,
     * controller.get() gives the recreated activity, so callers re-read it instead of keeping an
     * old instance.
     */
    private static ActivityController<CreateAccountActivity> wizardFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, launcher).setup().get();
        // The main screen forwards to the wizard, and the wizard is built from that recorded
        // intent.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<CreateAccountActivity> controller = Robolectric.buildActivity(CreateAccountActivity.class, next).setup();
        CreateAccountActivity wizard = controller.get();
        wizard.findViewById(R.id.login).performClick();
        TestAccounts.waitFor(() -> wizard.findViewById(R.id.account_username) != null);
        return controller;
    }

    @Test
    public void newAccountIsVerifiedAndOpensInMainScreen() {
        ActivityController<CreateAccountActivity> controller = wizardFromLauncher();
        Screens.type(controller.get(), R.id.account_username, "alice@mail.test");
        Screens.type(controller.get(), R.id.account_password, "Secret-pass1");
        controller.get().findViewById(R.id.next).performClick();
        // Reaching SetupName shows the mail store accepted the credentials and the wizard moved to
        // the naming step.
        TestAccounts.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SetupName);
        // the device turns: setup stays at its step, with the verified account
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity. The step and the description, prefilled with
        // the address, must survive the rotation.
        controller.configurationChange(landscape);
        CreateAccountActivity wizard = controller.get();
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SetupName);
        assertEquals("alice@mail.test", ((TextView) wizard.findViewById(R.id.account_description)).getText().toString());
        wizard.findViewById(R.id.next).performClick();

        // Finishing setup starts the main screen and finishes the wizard. The started intent then
        // opens the main screen on the new account.
        Intent opened = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(SEMainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, opened).setup().get();
        assertEquals("alice@mail.test", ((TextView) main.findViewById(R.id.drawer_account_email)).getText().toString());
        // Exactly one account was stored.
        assertEquals(1, Preferences.getPreferences(main).getAccounts().length);
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        // The mail server already knows bob with another password.
        new Service("https://mail.test/ews/exchange.asmx", "bob@mail.test", "Right-pass1").getFolder(StandardFolder.INBOX);
        CreateAccountActivity wizard = wizardFromLauncher().get();
        Screens.type(wizard, R.id.account_username, "bob@mail.test");
        // Next stays disabled while the password field is empty.
        assertFalse(wizard.findViewById(R.id.next).isEnabled());

        Screens.type(wizard, R.id.account_password, "Wrong-pass1");
        wizard.findViewById(R.id.next).performClick();
        String refused = wizard.getString(R.string.error_incorrect_username_or_password);
        TestAccounts.waitFor(() -> refused.equals(Screens.snackbar(wizard)));
        // After the refusal, Next is enabled again for another try, and no account was saved.
        assertTrue(wizard.findViewById(R.id.next).isEnabled());
        assertEquals(0, Preferences.getPreferences(wizard).getAccounts().length);
    }
}
