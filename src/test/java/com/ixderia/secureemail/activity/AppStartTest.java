/*
 * Checks what the launcher entry point does with and without a mail account. With none, the main
 * activity starts account setup and finishes itself. With one, it shows the navigation drawer and
 * puts a fragment in the content frame. The second test builds the mail store and account first,
 * and makes the message service bindable, before the activity starts.
 */
package com.ixderia.secureemail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The same action and category Android uses when the app is opened from the launcher.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launcherWithoutAccountOpensAccountSetup() {
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, launcher()).setup().get();
        // Only the activity start is recorded, so the test checks the intent's target class
        // instead of a running screen.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void launcherWithAccountShowsDrawerAndInbox() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        // visible() attaches the window, so the drawer and its list are laid out before they are
        // looked up.
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, launcher()).setup().visible().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);
        ListView items = main.findViewById(R.id.drawer_list);
        // More than five rows are expected; the exact number is left open.
        assertTrue(items.getAdapter().getCount() > 5);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.frame));
    }
}
