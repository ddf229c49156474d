package com.ixderia.secureemail.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.fragment.settings.AccountSettingsFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.MessageControlService;

/** Reaches the account screens as the user does, and reads what they show. */
final class Screens {

    private Screens() {
    }

    /** Waits until the activity starts the screen for a result, passing over other requests. */
    static Intent startedForResult(Activity activity, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        TestAccounts.waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null
                        && screen.getName().equals(next.intent.getComponent().getClassName())) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The text of the snackbar shown in the activity, or null. */
    static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** Opens the account in the main screen, then its settings from the drawer's settings button. */
    static AccountSettingsFragment accountSettings(Account account) {
        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class,
                SEMainActivity.actionHandleAccountIntent(RuntimeEnvironment.getApplication(), account))
                .setup().visible().get();
        main.findViewById(R.id.drawer_account_settings).performClick();
        TestAccounts.waitFor(() -> TestAccounts.find(main.getSupportFragmentManager(), AccountSettingsFragment.class) != null);
        return TestAccounts.find(main.getSupportFragmentManager(), AccountSettingsFragment.class);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
