/*
 * Drives the key management section of the main screen under Robolectric. It opens the main
 * activity, clicks the drawer's key management entry and waits for the progress dialog of the key
 * lookup to close. It then checks the account rows, their key icons and the screen each action
 * button starts. The helpers share the activity held in mMain, so overview() must run before
 * listed(), click() or any check that reads it. The test makes a key for one of two accounts, so
 * one row has a key and one has none. Its last steps confirm the overwrite and delete-all dialogs
 * and check that the rows redraw with no keys.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateKeyActivity;
import com.ixderia.secureemail.activity.ExportKeysActivity;
import com.ixderia.secureemail.activity.KeyDetailsActivity;
import com.ixderia.secureemail.activity.ManageSeparatedPublicKeys;
import com.ixderia.secureemail.activity.RestoreAccountsActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;

@RunWith(RobolectricTestRunner.class)
public class KeyManagementTest {
    /**
     * Set by overview() and null until then, so listed() and click() rely on overview() having run
     * first in the test.
     */
    private SEMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Resets shared state before each test, because the rows asserted later assume only the
        // accounts that the test itself creates.
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
    }

    /** The main screen with the key management entry of its drawer chosen, once its accounts are listed. */
    private View overview() {
        mMain = TestAccounts.openMain();
        ListView items = mMain.findViewById(R.id.drawer_list);
        // Checks every drawer entry and clicks the one whose item is KEY_MANAGEMENT; if no entry
        // matches, nothing is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i) == DrawerItem.KEY_MANAGEMENT) {
                items.performItemClick(null, i, i);
            }
        }
        // Runs the main looper's queued work so the section opened by the click is in place before
        // the wait for the progress dialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        listed();
        // The key management content sits inside the frame container, so later findViewById calls
        // on the returned view search only that section.
        return mMain.findViewById(R.id.frame);
    }

    /** Waits for the accounts' key lookup, which runs behind a progress dialog. */
    private void listed() {
        // Idling first lets the progress dialog be added; without it the wait below could find no
        // dialog yet and return before the lookup starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Done once no fragment is tagged with the PROGRESS_DIALOG name.
        TestAccounts.waitFor(() -> mMain.getSupportFragmentManager()
                .findFragmentByTag(DialogType.PROGRESS_DIALOG.name()) == null);
    }

    /**
     * Returns the next activity start that Robolectric recorded, or null if the click started
     * none; each call consumes one recorded start.
     */
    private Intent click(View screen, int id) {
        screen.findViewById(id).performClick();
        return Shadows.shadowOf(mMain).getNextStartedActivity();
    }

    /**
     * Reads the drawable resource id of the row's user icon, which the test compares with the
     * green icon (account has a key) and the red one (no key).
     */
    private static int icon(View row) {
        return Shadows.shadowOf(((ImageView) row.findViewById(R.id.user)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void overviewListsAccountsByKeyAndOffersItsActions() throws Exception {
        // Two accounts are created, but a key pair exists only for bob's PGP user id.
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass1");
        TestAccounts.create("alice@127.0.0.1", "Secret-pass2");
        Keys.pair(bob.getPgpUserId(), "bob phrase");
        View screen = overview();
        // The current account is bob, shown in the own_key row; the other accounts are added as
        // children of key_owners_layout.
        assertEquals(bob.getUuid(), mMain.getAccount().getUuid());

        View own = screen.findViewById(R.id.own_key);
        assertEquals("bob@127.0.0.1", ((TextView) own.findViewById(R.id.keyitem_email)).getText().toString());
        assertEquals(R.drawable.se_ic_keymanage_user_green, icon(own));
        View alice = ((LinearLayout) screen.findViewById(R.id.key_owners_layout)).getChildAt(0);
        assertEquals("alice@127.0.0.1", ((TextView) alice.findViewById(R.id.keyitem_email)).getText().toString());
        assertEquals(R.drawable.se_ic_keymanage_user_red, icon(alice));

        // A row without a key only shows a toast; it starts no activity, so the next click() still
        // reads the intent of the own_key row.
        alice.performClick();
        assertEquals(mMain.getString(R.string.account_does_not_have_key), ShadowToast.getTextOfLatestToast());
        // Each button's intent is read right after its click, so each assertion checks the start
        // made by that button.
        Intent details = click(screen, R.id.own_key);
        assertEquals(KeyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bob.getUuid(), details.getStringExtra(ExtraKey.ACCOUNT_UUID.name()));
        assertEquals(ManageSeparatedPublicKeys.class.getName(),
                click(screen, R.id.manage_public_keys).getComponent().getClassName());
        assertEquals(RestoreAccountsActivity.class.getName(),
                click(screen, R.id.pgp_import_all_keys_button).getComponent().getClassName());
        assertEquals(ExportKeysActivity.class.getName(),
                click(screen, R.id.export_all_keys).getComponent().getClassName());
        // Bob has a key already: a new one is made only once the overwrite is confirmed.
        screen.findViewById(R.id.pgp_create_key_button).performClick();
        // The dialog is found by its DialogType name, the tag under which it is shown.
        Keys.confirm(mMain, DialogType.OVERWRITE_KEY.name());
        assertEquals(CreateKeyActivity.class.getName(),
                Shadows.shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.delete_all_keys).performClick();
        Keys.confirm(mMain, DialogType.DELETE_ALL_KEYS.name());
        // Confirming deletes the keys of every account, not only the current account's key, so
        // KeyManager has no keys left.
        assertFalse(KeyManager.hasKeys());
        assertEquals(mMain.getString(R.string.keys_for_all_accounts_were_deleted), ShadowToast.getTextOfLatestToast());
        // The rows are rebuilt behind another progress dialog, so the test waits again; the same
        // own_key view is then read, so the refresh updates that row in place.
        listed();
        assertEquals(R.drawable.se_ic_keymanage_user_red, icon(own));
        // With no keys left, the delete-all button is disabled.
        assertFalse(screen.findViewById(R.id.delete_all_keys).isEnabled());
    }
}
