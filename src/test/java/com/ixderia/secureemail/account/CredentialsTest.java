/*
 * Tests the three credential actions reached from account settings: updating the locally stored
 * mail password, changing the password on the account service, and requesting a password reset.
 * Each test uses open to go from account settings to the credentials screen, and then to one entry
 * found by its preference key. It drives that entry's screen through typed fields and its OK
 * button. Each test creates alice against the account API, and the account API and feed servers
 * stop after it.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.ChangeEWSPasswordActivity;
import com.ixderia.secureemail.activity.CredentialsActivity;
import com.ixderia.secureemail.activity.ResetPasswordActivity;
import com.ixderia.secureemail.activity.UpdateEWSPasswordActivity;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.helper.SyncFoldersController;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private AccountApiServer mApi;
    private FeedServer mWeb;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mApi = TestAccounts.accountApi();
        mWeb = TestAccounts.web();
        TestAccounts.freshMailStore();
        mAccount = TestAccounts.create(mApi, "alice@mail.test", "Secret-pass1");
    }

    @After
    public void tearDown() {
        mApi.stop();
        mWeb.stop();
    }

    /** Opens the credentials from the account settings, then the entry with this key. */
    private <T extends Activity> T open(String key, Class<T> screen) {
        AccountSettingsFragment settings = Screens.accountSettings(mAccount);
        settings.findPreference(AccountSettingsFragment.Keys.account_credentials.name()).performClick();
        // A click only records a start request. The credentials screen is built from the recorded
        // intent, and so is the entry's screen below.
        Intent shown = Shadows.shadowOf(settings.getActivity()).getNextStartedActivity();
        CredentialsActivity credentials = Robolectric.buildActivity(CredentialsActivity.class, shown).setup().get();
        PreferenceFragmentCompat entries = (PreferenceFragmentCompat) credentials.getSupportFragmentManager()
                .findFragmentById(R.id.frame);
        // The server link entry is off in this build (CAN_CHANGE_EWS_LINK).
        assertNull(entries.findPreference("server_link"));
        entries.findPreference(key).performClick();
        Intent next = Shadows.shadowOf(credentials).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void updateStoredPasswordIsCheckedAgainstMailStore() {
        // The local password is made stale first. A refused update must then leave it at
        // Stale-pass1, and an accepted one must replace it.
        mAccount.setPassword(RuntimeEnvironment.getApplication(), "Stale-pass1");
        UpdateEWSPasswordActivity update = open("update_account_password", UpdateEWSPasswordActivity.class);
        Screens.type(update, R.id.password, "Wrong-pass1");
        Screens.type(update, R.id.password_again, "Wrong-pass1");
        update.findViewById(R.id.ok_button).performClick();
        String refused = update.getString(R.string.check_ews_pass_result_failed_wrong_pass);
        // The mail store rejects Wrong-pass1, the snackbar shows the refusal, and the stored
        // password stays unchanged.
        TestAccounts.waitFor(() -> refused.equals(Screens.snackbar(update)));
        assertEquals("Stale-pass1", mAccount.getPassword());

        // The password the server holds is accepted: the activity finishes, a toast confirms it,
        // and the stored password becomes Secret-pass1.
        Screens.type(update, R.id.password, "Secret-pass1");
        Screens.type(update, R.id.password_again, "Secret-pass1");
        update.findViewById(R.id.ok_button).performClick();
        TestAccounts.waitFor(update::isFinishing);
        assertEquals(update.getString(R.string.ews_pass_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Secret-pass1", mAccount.getPassword());
    }

    @Test
    public void changePasswordGoesToAccountService() {
        ChangeEWSPasswordActivity change = open("change_account_password", ChangeEWSPasswordActivity.class);
        Screens.type(change, R.id.old_password, "Secret-pass1");
        Screens.type(change, R.id.password, "Newer-pass2");
        Screens.type(change, R.id.password_again, "Newer-pass2");
        change.findViewById(R.id.ok_button).performClick();
        // The change completes asynchronously, and the dialog tagged NotificationDialog shows that
        // it has finished.
        TestAccounts.waitFor(() -> change.getSupportFragmentManager().findFragmentByTag("NotificationDialog") != null);

        assertEquals("Newer-pass2", mAccount.getPassword());
        // A login with the new password that returns subscription info shows the account service
        // accepted the change.
        assertNotNull(new AccountClient("alice@mail.test", "Newer-pass2").getSubscribeInfo().toBlocking().single());
        // The mailbox took the new password too: a sync with it goes through.
        new SyncFoldersController(mAccount, RuntimeEnvironment.getApplication()).sync().toBlocking().single();
    }

    @Test
    public void resetPasswordSendsAddressToAccountService() {
        ResetPasswordActivity reset = open("account_reset_password", ResetPasswordActivity.class);
        Screens.type(reset, R.id.email, "nobody@mail.test");
        reset.findViewById(R.id.ok_button).performClick();
        // An address the account service does not know produces this literal snackbar text, not a
        // resource string.
        TestAccounts.waitFor(() -> "Email not found".equals(Screens.snackbar(reset)));

        Screens.type(reset, R.id.email, "alice@mail.test");
        reset.findViewById(R.id.ok_button).performClick();
        TestAccounts.waitFor(reset::isFinishing);
        // The success snackbar is still read from the finishing activity's window.
        assertEquals(reset.getString(R.string.password_reset_ok), Screens.snackbar(reset));
    }
}
