package com.ixderia.secureemail.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.ixderia.standin.FeedServer;

import java.io.IOException;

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

    /** Starts the web host of the app's connectivity check (its name is mapped by stubs/hosts). */
    static FeedServer web() throws IOException {
        FeedServer web = new FeedServer();
        web.start();
        return web;
    }

    /** Opens the account in the main screen, then its settings from the drawer's settings button. */
    static AccountSettingsFragment accountSettings(Account account) {
        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class,
                SEMainActivity.actionHandleAccountIntent(RuntimeEnvironment.getApplication(), account))
                .setup().visible().get();
        main.findViewById(R.id.drawer_account_settings).performClick();
        TestAccounts.waitFor(() -> find(main.getSupportFragmentManager(), AccountSettingsFragment.class) != null);
        return find(main.getSupportFragmentManager(), AccountSettingsFragment.class);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
