/*
 * Checks that a request from the system to add an account of the app's type returns an intent that
 * opens the setup wizard on its start screen. It also checks that the wizard's login button then
 * shows the username and password form.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateAccountActivity;
import com.ixderia.secureemail.fragment.init.StartScreen;

@RunWith(RobolectricTestRunner.class)
public class AddAccountFromSystemTest {

    @Test
    public void addAccountOpensSetupWizard() throws Exception {
        SystemAccounts.Response response = new SystemAccounts.Response();
        // The authenticator replies through the response object rather than a return value, so the
        // wizard intent is read afterwards from its result bundle under KEY_INTENT.
        SystemAccounts.authenticator().addAccount(response, "com.ixderia.secureemail.authenticator", null, null,
                new Bundle());
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);

        CreateAccountActivity wizard = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        assertEquals(StartScreen.class, wizard.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
        wizard.findViewById(R.id.login).performClick();
        // Login swaps in the form asynchronously, so the test polls for the username field before
        // it checks for the password field.
        TestAccounts.waitFor(() -> wizard.findViewById(R.id.account_username) != null);
        assertNotNull(wizard.findViewById(R.id.account_password));
    }
}
