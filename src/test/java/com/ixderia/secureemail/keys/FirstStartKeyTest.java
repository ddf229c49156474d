/*
 * Checks the key choice offered when the main activity first starts for an account without a key.
 * The test confirms the default choice, checks that it starts CreateKeyActivity for that account,
 * and then starts the main activity again to see that no choice appears.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateKeyActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;

@RunWith(RobolectricTestRunner.class)
public class FirstStartKeyTest {

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
    }

    /**
     * Idles the main looper after opening, so the dialog of the first start is shown before the
     * caller looks for it.
     */
    private static SEMainActivity start() {
        SEMainActivity main = TestAccounts.openMain();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns null when no key choice dialog is shown.
     */
    private static DialogFragment choice(SEMainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DialogType.CREATE_KEY.name());
    }

    @Test
    public void firstStartWithoutKeyOffersToCreateOneOnce() throws Exception {
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass1");
        SEMainActivity main = start();
        DialogFragment dialog = choice(main);
        RadioGroup options = dialog.getDialog().findViewById(R.id.group);
        // Creating a key is the preselected option, and importing from a file can be chosen too.
        assertEquals(R.id.create_key, options.getCheckedRadioButtonId());
        assertTrue(options.findViewById(R.id.import_from_file).isEnabled());
        Keys.confirm(main, DialogType.CREATE_KEY.name());
        Intent create = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CreateKeyActivity.class.getName(), create.getComponent().getClassName());
        // The started intent carries the account's uuid under the ACCOUNT_UUID extra.
        assertEquals(bob.getUuid(), create.getStringExtra(ExtraKey.ACCOUNT_UUID.name()));

        // The choice comes at the account's first start only.
        assertNull(choice(start()));
    }
}
