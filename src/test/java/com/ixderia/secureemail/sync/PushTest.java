/*
 * Checks push delivery end to end against a fake mail server: once the push service opens its
 * event streams, a message Bob sends to Alice triggers an item sync, a notification and a badge
 * count. openStreams() finds the push connections by scanning thread stacks, and notification()
 * polls the shadow NotificationManager until the expected text appears. The second half starts two
 * item syncs that overlap. It then checks that the three messages are stored once each, that the
 * notification switches to a count, and that its intent opens the unread list. The finally block
 * stops the push service and takes the server offline even when an assertion fails.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Threads waiting on an open event stream of the mail store: push connections. */
    private static int openStreams() {
        int streams = 0;
        // A thread is counted once, through the break, however many matching frames its stack
        // holds. The count includes streams already open from other code, so callers compare it
        // with an earlier value rather than an absolute one.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("Store$EventStream") && frame.getMethodName().equals("read")) {
                    streams++;
                    break;
                }
            }
        }
        return streams;
    }

    private static Notification notification(Account account, String text) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the account id plus 5, so account id 1 is looked up as
        // notification 6. The wait ends only when the text matches, so an older notification for
        // the same account does not satisfy it.
        TestAccounts.waitFor(() -> {
            Notification shown = Shadows.shadowOf(manager).getNotification((int) account.getId() + 5);
            return shown != null && text.equals(shown.extras.getString(Notification.EXTRA_TEXT));
        });
        // The lambda can only report true or false, so the notification is read again once the
        // wait has passed.
        return Shadows.shadowOf(manager).getNotification((int) account.getId() + 5);
    }

    @Test
    public void pushedMailIsNotifiedOpensAndCountsOnTheBadge() throws Exception {
        FeedServer host = MailFlow.freshAndOnline();
        ServiceController<PushService> push = null;
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            MailFlow.syncNow(alice);
            // The baseline is taken before the push service starts, so the wait below counts only
            // the streams that the service opens.
            int before = openStreams();
            PushService.startService(RuntimeEnvironment.getApplication());
            push = MailFlow.runStarted(PushService.class);
            // The wait is for exactly two more streams, matching the two accounts created above,
            // before any mail is sent; mail sent earlier could arrive with no stream listening.
            TestAccounts.waitFor(() -> openStreams() == before + 2);

            // One new message: the notification names it and opens it.
            MailFlow.send(bob, "Lunch", null, "alice@mail.test");
            // The push starts SyncItemsService; running it to the end here makes the message
            // stored and notified before the notification is polled.
            MailFlow.awaitStopped(MailFlow.runStarted(SyncItemsService.class));
            Notification one = notification(alice, "bob@mail.test: Lunch");
            Intent open = Shadows.shadowOf(one.contentIntent).getSavedIntent();
            assertEquals(SEMessageDetails.class.getName(), open.getComponent().getClassName());
            // The intent carries Alice's inbox id as a string extra keyed by the enum constant's
            // name.
            assertEquals(QueryHelper.getFolderIdByStandard(alice, StandardFolder.INBOX),
                    open.getStringExtra(ExtraKey.FOLDER_ID.name()));
            assertEquals(1, SecureEmailApplication.getMessageCount());

            // Several, pushed a moment apart: each starts an item sync and both run at once; each
            // mail is stored once, the notification counts them, opens the unread list, and the
            // badge shows them.
            MailFlow.send(bob, "Report", null, "alice@mail.test");
            // Each send is expected to start its own item sync. Its intent is captured so that
            // both services can be built by hand and made to overlap.
            Intent report = MailFlow.started(SyncItemsService.class);
            MailFlow.send(bob, "Memo", null, "alice@mail.test");
            Intent memo = MailFlow.started(SyncItemsService.class);
            // The first service is started with start id 2 and not awaited. The second, with start
            // id 3, runs to its end while the first may still be working, and only then is the
            // first awaited.
            ServiceController<SyncItemsService> first = Robolectric.buildService(SyncItemsService.class, report)
                    .create().startCommand(0, 2);
            MailFlow.awaitStopped(Robolectric.buildService(SyncItemsService.class, memo).create().startCommand(0, 3));
            MailFlow.awaitStopped(first);
            // Three subjects, newest first, with no repeats: the overlapping syncs did not store
            // either message twice.
            assertEquals("Memo, Report, Lunch", MailFlow.subjects(alice, StandardFolder.INBOX));
            // The count includes Lunch, which was already notified, so the count covers every new
            // message and not only the last two.
            Notification several = notification(alice, "3 new messages");
            assertEquals(3, SecureEmailApplication.getMessageCount());
            Intent unread = Shadows.shadowOf(several.contentIntent).getSavedIntent();
            TestAccounts.bindable(MessageControlService.class);
            // The activity is started from the notification's saved intent, so its drawer
            // selection shows what tapping the notification would open.
            SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class, unread).setup().get();
            assertEquals(DrawerModel.DrawerItemType.UNREAD, main.mLastItem.type);
        } finally {
            // push stays null if the service failed to start, so it is only destroyed when it was
            // built.
            if (push != null) {
                push.destroy();
            }
            MailFlow.offline(host);
        }
    }
}
