package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ISyncContext;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationManagerCompat;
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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.UpdateEWSPasswordActivity;
import com.ixderia.secureemail.authenticator.SESyncService;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BackgroundChecksTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AccountApiServer mApi;
    private FeedServer mWeb;
    private Account mAccount;

    /**
     * Robolectric gives each test a new Application but keeps the static fields of the app's
     * classes: the notification controllers and the sync adapter keep the Application of the test
     * that loaded them. They are pointed at this test's Application, as in a new process.
     */
    private void freshProcessStatics() throws Exception {
        Field context = NotificationController.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, mApp);
        Field manager = NotificationController.class.getDeclaredField("notificationManager");
        manager.setAccessible(true);
        manager.set(null, NotificationManagerCompat.from(mApp));
        Field adapter = SESyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshProcessStatics();
        mApi = TestAccounts.accountApi();
        mWeb = Screens.web();
        TestAccounts.freshMailStore();
        mAccount = TestAccounts.create("alice@mail.test", "Secret-pass1");
        mApi.addAccount("alice@mail.test", "Secret-pass1");
    }

    @After
    public void tearDown() {
        mApi.stop();
        mWeb.stop();
    }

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
        mAccount.setPassword(mApp, "Stale-pass1");
        // The account syncs on Wi-Fi only: the device joins a Wi-Fi network.
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Android's sync manager binds the sync adapter service and starts a sync of the account.
        Intent bind = new Intent("android.content.SyncAdapter").setClass(mApp, SESyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SESyncService.class, bind).create().get().onBind(bind));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, "com.ixderia.secureemail", mAccount.getFromAccountManager(mApp), new Bundle());

        TestAccounts.waitFor(() -> credentialsNotification() != null);
        UpdateEWSPasswordActivity update = Robolectric.buildActivity(UpdateEWSPasswordActivity.class,
                credentialsNotification()).setup().get();
        assertTrue(((TextView) update.findViewById(R.id.message)).getText().toString()
                .contains(mAccount.getDescription()));
    }

    @Test
    public void suspendedAccountShowsRenewSnackbar() {
        mApi.setSuspended("alice@mail.test", true);
        TestAccounts.bindable(MessageControlService.class);
        ActivityController<SEMainActivity> screen = Robolectric.buildActivity(SEMainActivity.class,
                SEMainActivity.actionHandleAccountIntent(mApp, mAccount)).setup().visible();
        SEMainActivity main = screen.get();
        String suspended = main.getString(R.string.snackbar_suspended_acc);
        TestAccounts.waitFor(() -> suspended.equals(Screens.snackbar(main)));
        assertTrue(mAccount.isSuspended());

        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(DrawerItem.SUBSCRIPTION, main.mLastItem);
        screen.pause();
    }
}
