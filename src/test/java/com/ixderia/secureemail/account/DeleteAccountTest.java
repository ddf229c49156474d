/*
 * Tests two ways an account is removed. In the first, the user deletes it from the account
 * settings menu. In the second, start-up removes a system account that has no app account behind
 * it. The first test creates two accounts and a key pair for one of them, deletes that one through
 * the confirmation dialog, and checks its keys, provider row, system account and settings are gone
 * while the other account remains. The class runs with SystemAccounts.ShadowRemoval as an extra
 * shadow.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccounts.ShadowRemoval.class)
public class DeleteAccountTest {
    /**
     * The app's system account type. The number of accounts of this type shows whether a removal
     * reached AccountManager.
     */
    private static final String TYPE = "com.ixderia.secureemail.authenticator";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestAccounts.freshMailStore();
    }

    /**
     * Counts user-table rows whose _id equals the account id: 1 while the account exists, 0 after
     * deletion. Try-with-resources closes the cursor.
     */
    private int userRows(Account account) {
        try (Cursor rows = mApp.getContentResolver().query(SecureEmailContentProvider.userUri, null, "_id = ?",
                new String[]{String.valueOf(account.getId())}, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void deleteFromAccountSettingsRemovesKeysSettingsAndRows() throws Exception {
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
        KeyGenParams params = new KeyGenParams();
        // The key's user id is alice's PGP user id, so the key is expected among her private key
        // ids, as the assertion below checks. The 1024-bit size keeps generation short.
        params.email = alice.getPgpUserId();
        params.comment = "phrase";
        params.keySize = 1024;
        KeyManager.generateKeyPair(params);
        assertEquals(1, KeyManager.getPrivateKeyIds(alice).size());

        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class,
                SEMainActivity.actionHandleAccountIntent(mApp, alice)).setup().visible().get();
        main.findViewById(R.id.drawer_account_settings).performClick();
        TestAccounts.waitFor(() -> main.findViewById(R.id.change_acc_photo) != null);
        // Deletion starts from the options menu once the settings view is shown, and the
        // confirmation dialog then appears under the DELETE_ACCOUNT tag.
        Shadows.shadowOf(main).clickMenuItem(R.id.delete);
        TestAccounts.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DialogType.DELETE_ACCOUNT.name()) != null);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DialogType.DELETE_ACCOUNT.name());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously, so the test polls until Preferences no longer returns
        // alice by uuid.
        TestAccounts.waitFor(() -> Preferences.getPreferences(mApp).getAccount(alice.getUuid()) == null);

        // All of alice's data must be gone, while bob's row and his system account remain: one
        // provider row and exactly one system account of TYPE.
        assertTrue(KeyManager.getPrivateKeyIds(alice).isEmpty());
        assertEquals(0, userRows(alice));
        assertEquals(1, userRows(bob));
        assertEquals(1, AccountManager.get(mApp).getAccountsByType(TYPE).length);
        // The description entry keyed by alice's uuid in the default shared preferences file must
        // also be gone.
        assertFalse(mApp.getSharedPreferences(mApp.getPackageName() + "_preferences", 0)
                .contains(alice.getUuid() + ".description"));
    }

    @Test
    public void orphanSystemAccountIsRemovedAtStart() {
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        AccountManager manager = AccountManager.get(mApp);
        android.accounts.Account orphan = new android.accounts.Account("ghost@mail.test", TYPE);
        manager.addAccountExplicitly(orphan, null, null);
        // The orphan's token carries a uuid that no app account has, so no app account backs this
        // system account.
        manager.setAuthToken(orphan, "Full access", "no-such-account");

        // Running the application's onCreate again starts the start-up check. Removal is
        // asynchronous, so the test waits until only alice's system account is left.
        mApp.onCreate();
        TestAccounts.waitFor(() -> manager.getAccountsByType(TYPE).length == 1);
        assertEquals(alice.getUsername(), manager.getAccountsByType(TYPE)[0].name);
        assertNull(Preferences.getPreferences(mApp).getAccount("no-such-account"));
    }
}
