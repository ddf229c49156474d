/*
 * Checks that the main activity shows the what's-new dialog once when the stored version is older,
 * and not again on the next start in the same process.
 */
package com.ixderia.secureemail.help;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.service.MessageControlService;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Test
    public void shownOnceAfterAnUpgrade() {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        // the main screen was last opened by an older version
        RuntimeEnvironment.getApplication().getSharedPreferences("activity.SEMainActivity", Context.MODE_PRIVATE)
                .edit().putInt("whatsNewVersion", 331).commit();

        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog is found by its tag; null would mean it was not shown.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WhatsNewDialog");
        assertNotNull(dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.32.1"));

        SEMainActivity again = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // No dialog on the second start shows the first start replaced the stored older version.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("WhatsNewDialog"));
    }
}
