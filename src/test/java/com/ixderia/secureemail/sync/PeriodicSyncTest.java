/*
 * Covers the syncs that run on a schedule or a request. The first test has bob mail alice,
 * requests a sync, and checks that the message is stored and that a notification reads "sender:
 * subject". The other two save a draft while the store is out of reach and check that it reaches
 * the store's Drafts folder. One test does this through a requested sync after going online, the
 * other through a draft sync of SaveMessageService.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.standin.FeedServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest {

    @Test
    public void periodicSyncBringsNewMailAndNotifiesIt() throws Exception {
        FeedServer host = MailFlow.freshAndOnline();
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            MailFlow.send(bob, "Lunch", null, "alice@mail.test");

            // The sync is known to be over once the account's last-sync time is set.
            TestAccounts.requestSync(alice);
            TestAccounts.waitFor(() -> alice.getLastSync() > 0);
            assertEquals("Lunch", MailFlow.subjects(alice, StandardFolder.INBOX));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Looks up the notification under alice's id plus five; the cast narrows the id to an
            // int.
            Notification notification = Shadows.shadowOf(manager).getNotification((int) alice.getId() + 5);
            assertNotNull(notification);
            assertEquals("bob@mail.test: Lunch", notification.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            MailFlow.offline(host);
        }
    }

    @Test
    public void draftSavedOfflineReachesTheStoreOnTheNextSync() throws Exception {
        Account alice = aliceWithDraftSavedOffline();

        FeedServer host = MailFlow.online();
        try {
            TestAccounts.requestSync(alice);
            TestAccounts.waitFor(() -> alice.getLastSync() > 0);
            // The local draft queue is empty once the draft reaches the store.
            assertEquals(0, QueryHelper.getDraftMessages(alice).size());
            Service service = alice.makeExchangeService();
            // The store's Drafts folder must hold exactly this one draft, with its subject and
            // first recipient as written offline.
            List<Item> drafts = service.findItem(service.getFolder(StandardFolder.DRAFTS).getFolderId()).getItems();
            assertEquals(1, drafts.size());
            Message stored = service.getMessage(drafts.get(0).getItemId());
            assertEquals("Idea", stored.getSubject());
            assertEquals("bob@mail.test", stored.getToRecipients().get(0).getEmailAddress());
        } finally {
            MailFlow.offline(host);
        }
    }

    @Test
    public void draftSavedOfflineReachesTheDraftsFolderOnADraftSync() throws Exception {
        Account alice = aliceWithDraftSavedOffline();

        // This test never calls online; the draft sync is started and run directly.
        SaveMessageService.sync(RuntimeEnvironment.getApplication(), alice.getUuid());
        MailFlow.awaitStopped(MailFlow.runStarted(SaveMessageService.class));
        assertEquals(0, QueryHelper.getDraftMessages(alice).size());
        Service service = alice.makeExchangeService();
        List<Item> drafts = service.findItem(service.getFolder(StandardFolder.DRAFTS).getFolderId()).getItems();
        assertEquals("Idea", service.getMessage(drafts.get(0).getItemId()).getSubject());
    }

    /** Alice's account, synced once, with a draft to Bob saved while the store was out of reach. */
    private static Account aliceWithDraftSavedOffline() throws Exception {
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
        return alice;
    }
}
