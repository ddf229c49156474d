/*
 * Checks the launcher shortcut flow. With two accounts, picking bob in the shortcut picker must
 * return a successful result named after bob. The shortcut intent in that result must open the
 * main screen on bob's account.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.LauncherShortcuts;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTest {

    @Test
    public void pickedAccountGetsShortcutThatOpensIt() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");

        LauncherShortcuts picker = Robolectric.buildActivity(LauncherShortcuts.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().visible().get();
        ListView list = picker.getListView();
        // The picker fills its list asynchronously, so the test waits until the adapter holds both
        // accounts.
        TestAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The list order is not relied on. Bob's row is found by uuid: position 0 if the first
        // item is bob, otherwise 1.
        int position = ((Account) list.getAdapter().getItem(0)).getUuid().equals(bob.getUuid()) ? 0 : 1;
        Shadows.shadowOf(list).performItemClick(position);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals("bob@mail.test", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The embedded intent is launched as the launcher would launch it, and the drawer must
        // show bob's address.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, shortcut).setup().get();
        assertEquals("bob@mail.test", ((TextView) main.findViewById(R.id.drawer_account_email)).getText().toString());
    }
}
