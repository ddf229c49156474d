/*
 * Tests two checks that run without the user opening a screen for them. A sync with a password the
 * mail store refuses must post a notification that opens the password update screen for this
 * account. A suspended account must show a snackbar in the main screen whose action switches to
 * the subscription drawer item. Each test starts from fresh process state, running account API and
 * feed servers, an empty mail store and one account.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.UpdateEWSPasswordActivity;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundChecksTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AccountApiServer mApi;
    private FeedServer mWeb;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        mApi = TestAccounts.accountApi();
        mWeb = TestAccounts.web();
        TestAccounts.freshMailStore();
        mAccount = TestAccounts.create(mApi, "alice@mail.test", "Secret-pass1");
    }

    @After
    public void tearDown() {
        mApi.stop();
        mWeb.stop();
    }

    /**
     * Scans every posted notification and returns the saved intent of the first one whose content
     * intent targets UpdateEWSPasswordActivity, or null when none does. Notifications without a
     * content intent are skipped, not dereferenced.
     */
    private Intent credentialsNotification() {
        for (Notification notification : Shadows.shadowOf((NotificationManager)
                mApp.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent target = notification.contentIntent == null ? null
                    : Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            if (target != null && UpdateEWSPasswordActivity.class.getName().equals(target.getComponent().getClassName())) {
                return target;
            }
        }
        return null;
    }

    @Test
    public void refusedPasswordInSyncGivesCredentialsNotification() throws Exception {
        // The local password now differs from the Secret-pass1 the server holds, so the sync
        // started below is expected to fail authentication.
        mAccount.setPassword(mApp, "Stale-pass1");
        // The account syncs on Wi-Fi only: the device joins a Wi-Fi network.
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The same connected Wi-Fi info is registered as the Wi-Fi entry and as the active
        // network, so either lookup sees the device online over Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast to its receivers before the
        // sync is requested.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Android's sync manager binds the sync adapter service and starts a sync of the account.
        TestAccounts.requestSync(mAccount);

        // The notification appears asynchronously, so the test polls for it and then builds the
        // update screen from the same intent a tap would send.
        TestAccounts.waitFor(() -> credentialsNotification() != null);
        UpdateEWSPasswordActivity update = Robolectric.buildActivity(UpdateEWSPasswordActivity.class,
                credentialsNotification()).setup().get();
        // The message must contain the account's description, which ties the notification to this
        // account.
        assertTrue(((TextView) update.findViewById(R.id.message)).getText().toString()
                .contains(mAccount.getDescription()));
    }

    @Test
    public void suspendedAccountShowsRenewSnackbar() {
        // The server marks alice suspended before the main screen opens, so the account check it
        // runs is expected to report the suspension.
        mApi.setSuspended("alice@mail.test", true);
        // The main screen binds MessageControlService, so the service is made bindable before the
        // screen is built.
        TestAccounts.bindable(MessageControlService.class);
        ActivityController<SEMainActivity> screen = Robolectric.buildActivity(SEMainActivity.class,
                SEMainActivity.actionHandleAccountIntent(mApp, mAccount)).setup().visible();
        SEMainActivity main = screen.get();
        String suspended = main.getString(R.string.snackbar_suspended_acc);
        // The check runs asynchronously. The test polls the snackbar text and then confirms the
        // local account took the suspended flag.
        TestAccounts.waitFor(() -> suspended.equals(Screens.snackbar(main)));
        assertTrue(mAccount.isSuspended());

        main.findViewById(R.id.snackbar_action).performClick();
        // mLastItem is the drawer item last selected, so this proves the snackbar action switched
        // to SUBSCRIPTION.
        assertEquals(DrawerItem.SUBSCRIPTION, main.mLastItem);
        screen.pause();
    }
}
