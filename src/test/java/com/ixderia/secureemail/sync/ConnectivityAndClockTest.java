/*
 * Robolectric tests that drive the app through system broadcasts. The first test leaves a message
 * in alice's outbox while offline and has bob mail alice through the store. It then brings Wi-Fi
 * back and sends the connectivity broadcast. It checks that the push service starts, that the
 * waiting message reaches bob's inbox in the store, and that firing the scheduled inbox-sync alarm
 * brings bob's mail in. The second test sends the time-changed broadcast twice and checks that a
 * stored last-activity time is left alone when it is in the past and pulled back to the clock when
 * it is in the future.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityAndClockTest {

    /**
     * Matches only on the component's class name, so an intent with no component never matches.
     */
    private static boolean started(Intent intent, Class<?> service) {
        return intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Scans every started service without taking any off the queue, unlike MailFlow.started, which
     * consumes intents with getNextStartedService; the waiting check at the connectivity step
     * therefore leaves the queue intact for the runStarted calls that follow.
     */
    private static boolean started(Class<?> service) {
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started(intent, service)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void networkBackRestartsPushSyncsAndSendsWhatWaited() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        Application app = RuntimeEnvironment.getApplication();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
        // Gives alice her local folders before the outbox message is written; the sync also marks
        // her as recently synced.
        MailFlow.syncNow(alice);

        // Offline, a message written by alice waits in the outbox; bob's mail waits in the store.
        JwsMessageInfo note = new JwsMessageInfo();
        note.subject = "Offline note";
        note.bodyHtml = "<p>written offline</p>";
        note.to.put("bob@mail.test", JwsRecipientInfo.buildFromString("bob@mail.test"));
        note.from = JwsRecipientInfo.buildFromString("alice <alice@mail.test>");
        // The CACHED state together with the send call below puts the message in the local outbox.
        note.state = SystemFolders.MessageState.CACHED.name();
        SendMessageService.send(app, note, alice.getUuid(), "", false);
        // With no network set up yet, the run ends with the message still cached, which the next
        // line checks as exactly one.
        MailFlow.awaitStopped(MailFlow.runStarted(SendMessageService.class));
        assertEquals(1, MailSyncDb.getCachedMessages(alice).size());
        // Bob mails straight through the store; alice's local inbox does not hold this message
        // until a later sync.
        MailFlow.send(bob, "Lunch", null, "alice@mail.test");

        // Wi-Fi comes back.
        FeedServer host = MailFlow.online();
        try {
            // Clearing first means the push-service check below can only be satisfied by a start
            // that follows the broadcast.
            Shadows.shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestAccounts.waitFor(() -> started(PushService.class));

            // What waited in the outbox is sent.
            ServiceController<SendMessageService> sender = MailFlow.runStarted(SendMessageService.class);
            // Polls bob's inbox in the store itself, not any local copy, for the subject of the
            // offline message.
            TestAccounts.waitFor(() -> {
                for (Item item : bob.makeExchangeService().findItem(
                        bob.makeExchangeService().getFolder(StandardFolder.INBOX).getFolderId()).getItems()) {
                    if ("Offline note".equals(((Message) item).getSubject())) {
                        return true;
                    }
                }
                return false;
            });
            MailFlow.awaitStopped(sender);
            MessageControlService control = MailFlow.runStarted(MessageControlService.class).get();
            // The outbox is checked only once alice has no ongoing operation, so that the check
            // does not race the send.
            TestAccounts.waitFor(() -> control.isOngoingOperationForAccount(alice.getId()) == null);
            assertTrue(MailSyncDb.getCachedMessages(alice).isEmpty());

            // Synced a moment ago, so the inbox sync comes from an alarm two minutes on.
            ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm sync = null;
            // If several sync alarms exist, the loop keeps the last one in the scheduled list.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (started(Shadows.shadowOf(alarm.operation).getSavedIntent(), SyncItemsService.class)) {
                    sync = alarm;
                }
            }
            // 60000 ms is one minute, so the check only demands that the alarm lie more than a
            // minute ahead of now.
            assertTrue(sync.getTriggerAtMs() > System.currentTimeMillis() + 60000);
            // Cleared again so that runStarted below runs the start caused by the alarm, not an
            // older one.
            Shadows.shadowOf(app).clearStartedServices();
            alarms.fireAlarm(sync);
            MailFlow.awaitStopped(MailFlow.runStarted(SyncItemsService.class));
            // Only "Lunch" is expected because the offline note went from alice to bob and never
            // enters alice's inbox.
            assertEquals("Lunch", MailFlow.subjects(alice, StandardFolder.INBOX));
        } finally {
            // offline ignores a null host, which online returns when the port is already served.
            MailFlow.offline(host);
        }
    }

    /** The clock changes: the last activity is moved back only when it now lies in the future. */
    @Test
    public void clockChangeKeepsTheLockTimerHonest() {
        Application app = RuntimeEnvironment.getApplication();
        // The test writes straight into the preferences file that AppSettings reads, under the key
        // lastActiveTime.
        SharedPreferences settings = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        // 600000 ms puts the last activity ten minutes behind the clock.
        long past = System.currentTimeMillis() - 600000;
        // commit writes synchronously, so the value is in place before the broadcast is handled.
        settings.edit().putLong("lastActiveTime", past).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Idling the main looper lets the broadcast receiver run before the assertion.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(past, AppSettings.getLastActiveTime());

        // Set back an hour: the last activity lies ahead of the clock and would hold the lock off.
        settings.edit().putLong("lastActiveTime", System.currentTimeMillis() + 3600000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The check demands only that the value be no later than now, not a particular value.
        assertTrue(AppSettings.getLastActiveTime() <= System.currentTimeMillis());
    }
}
