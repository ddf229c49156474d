/*
 * Sets an alternative email address from account settings and checks the change in the app and on
 * the account API. Before the change, the settings entry shows the not-provided status. The entry
 * opens an editor for a result, and the editor's dialog sends the new address with the password.
 * The result is then fed back, so the entry shows a pending status. Last, the account API is asked
 * for the stored address and its verification state. The account API and feed servers start before
 * each test and stop after it.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.billing.rest.dto.response.EmailClientStatus;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SetEmailClientActivity;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AlternativeEmailTest {
    private AccountApiServer mApi;
    private FeedServer mWeb;

    @Before
    public void setUp() throws Exception {
        mApi = TestAccounts.accountApi();
        mWeb = TestAccounts.web();
        TestAccounts.freshMailStore();
    }

    @After
    public void tearDown() {
        mApi.stop();
        mWeb.stop();
    }

    @Test
    public void statusIsShownAndNewAddressIsSent() {
        Account account = TestAccounts.create(mApi, "alice@mail.test", "Secret-pass1");
        AccountSettingsFragment settings = Screens.accountSettings(account);
        Preference item = settings.findPreference(AccountSettingsFragment.Keys.alternative_email.name());
        // The expected text comes from the same resource with a null format argument, so the
        // comparison matches the summary of an account that has no alternative address yet.
        String none = settings.getString(R.string.status_alternative_email_not_provided, (Object) null);
        TestAccounts.waitFor(() -> none.equals(String.valueOf(item.getSummary())));

        item.performClick();
        // The click only records a start request. startedForResult drains the recorded requests
        // until one targets SetEmailClientActivity, and that intent is reused below to deliver the
        // result back.
        Intent request = Screens.startedForResult(settings.getActivity(), SetEmailClientActivity.class);
        SetEmailClientActivity editor = Robolectric.buildActivity(SetEmailClientActivity.class, request).setup().get();
        editor.findViewById(R.id.button_update).performClick();
        // The update button shows the dialog asynchronously, so the test polls for its tag before
        // it types into the dialog's own views.
        TestAccounts.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("SetClientEmailDialog") != null);
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SetClientEmailDialog");
        Screens.type(dialog.getDialog(), R.id.edittext_email_client, "alice@home.test");
        Screens.type(dialog.getDialog(), R.id.edittext_password, "Secret-pass1");
        dialog.getDialog().findViewById(R.id.button_dialog_ok).performClick();
        TestAccounts.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());

        // Robolectric does not route results between activities by itself, so the editor's result
        // code and intent are handed to the settings activity here. After that, the summary is
        // expected to switch to the pending text.
        Shadows.shadowOf(settings.getActivity()).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
        String pending = settings.getString(R.string.status_alternative_email_pending, "alice@home.test");
        TestAccounts.waitFor(() -> pending.equals(String.valueOf(item.getSummary())));
        // The account service is queried with alice's own credentials, blocking for its single
        // reply. This shows the address reached the server and is still NOT_VERIFIED.
        EmailClientStatus stored = new AccountClient("alice@mail.test", "Secret-pass1").getEmailClientStatus()
                .toBlocking().single();
        assertEquals("alice@home.test", stored.emailClient);
        assertEquals(BillingTypes.VerificationState.NOT_VERIFIED, stored.getStatus());
    }
}
