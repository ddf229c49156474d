package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.authenticator.SESyncService;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.standin.FeedServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest {

    /** Runs one sync of the account as Android's sync manager does: bound as the system. */
    static void requestSync(Account account) throws Exception {
        SESyncService service = Robolectric.buildService(SESyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent()));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, "com.ixderia.secureemail", new android.accounts.Account(account.getUsername(),
                "com.ixderia.secureemail.authenticator"), new Bundle());
    }

    @Test
    public void periodicSyncBringsNewMailAndNotifiesIt() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        FeedServer host = MailFlow.online();
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            MailFlow.send(bob, "Lunch", null, "alice@mail.test");

            requestSync(alice);
            TestAccounts.waitFor(() -> alice.getLastSync() > 0);
            assertEquals("Lunch", MailFlow.subjects(alice, StandardFolder.INBOX));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = Shadows.shadowOf(manager).getNotification((int) alice.getId() + 5);
            assertNotNull(notification);
            assertEquals("bob@mail.test: Lunch", notification.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            MailFlow.offline(host);
        }
    }

    @Test
    public void draftSavedOfflineReachesTheStoreOnTheNextSync() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        MailFlow.syncNow(alice);
        JwsMessageInfo draft = new JwsMessageInfo();
        draft.subject = "Idea";
        draft.bodyHtml = "<p>written offline</p>";
        draft.from = JwsRecipientInfo.buildFromString("alice <alice@mail.test>");
        draft.to.put("bob@mail.test", JwsRecipientInfo.buildFromString("bob@mail.test"));
        SaveMessageService.create(RuntimeEnvironment.getApplication(), draft, alice.getUuid(),
                QueryHelper.getFolderIdByStandard(alice, StandardFolder.DRAFTS));
        MailFlow.runStarted(SaveMessageService.class);
        TestAccounts.waitFor(() -> QueryHelper.getDraftMessages(alice).size() == 1);

        FeedServer host = MailFlow.online();
        try {
            requestSync(alice);
            TestAccounts.waitFor(() -> alice.getLastSync() > 0);
            assertEquals(0, QueryHelper.getDraftMessages(alice).size());
            Service service = alice.makeExchangeService();
            List<Item> drafts = service.findItem(service.getFolder(StandardFolder.DRAFTS).getFolderId()).getItems();
            assertEquals(1, drafts.size());
            Message stored = service.getMessage(drafts.get(0).getItemId());
            assertEquals("Idea", stored.getSubject());
            assertEquals("bob@mail.test", stored.getToRecipients().get(0).getEmailAddress());
        } finally {
            MailFlow.offline(host);
        }
    }
}
