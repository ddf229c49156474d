/*
 * Tests the syncs that run on demand, using a mail store reached through MailFlow. The first test
 * first checks that a folder created in the store appears locally after a folder sync. It then
 * plants a header-only "Report" in alice's local inbox and has bob send "Lunch". A pull-to-refresh
 * on the inbox list must bring "Lunch" in, and the download service must then leave no header-only
 * items. The second test checks that a message with no subject is stored by a sync.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.MessageFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.DownloadingMessagesService;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.standin.FeedServer;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OnDemandSyncTest {

    /**
     * The user pulls the list down. Robolectric draws no frames, so the spinner's animation never
     * ends; this calls the listener that its end calls.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private mListener field of the support library's SwipeRefreshLayout; a rename
        // of that field would break this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Put into the refreshing state first, as a real pull leaves it, before the listener is
        // called.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Folder names from the local provider, sorted by name, each followed by ';', so
     * contains("Projects;") does not accept a name that only begins with Projects.
     */
    private static String folderNames(Account account) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SecureEmailContentProvider.folderUri,
                new String[]{"name"}, "userId = ?", new String[]{String.valueOf(account.getId())}, "name");
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        return names.toString();
    }

    @Test
    public void refreshBringsFoldersMailAndFullBodies() throws Exception {
        FeedServer host = MailFlow.freshAndOnline();
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            MailFlow.send(bob, "Hello", null, "alice@mail.test");
            MailFlow.syncNow(alice);

            // Folders: one made on the server by another client comes in.
            alice.makeExchangeService().createFolder(new Folder("Projects"), StandardFolder.INBOX);
            SyncFoldersService.startSync(RuntimeEnvironment.getApplication(), alice.getUuid());
            MailFlow.awaitStopped(MailFlow.runStarted(SyncFoldersService.class));
            TestAccounts.waitFor(() -> folderNames(alice).contains("Projects;"));

            // A message listed with its headers only waits for its body.
            MailFlow.send(bob, "Report", null, "alice@mail.test");
            // Takes the store's copy of "Report", strips its body and syncs only that item, so the
            // local inbox holds it with headers alone; the next assertion counts it as the one
            // presynced item.
            Message header = null;
            for (Item item : alice.makeExchangeService().findItem(new FolderId(
                    QueryHelper.getFolderIdByStandard(alice, StandardFolder.INBOX))).getItems()) {
                if ("Report".equals(((Message) item).getSubject())) {
                    header = (Message) item;
                }
            }
            header.setBody(null);
            MailSyncDb.syncInbox(alice, Collections.<Item>singletonList(header), null);
            assertEquals(1, MailSyncDb.getPresyncedItemIds(alice).size());
            // Sent after the header-only sync, so "Lunch" is not local until the refresh.
            MailFlow.send(bob, "Lunch", null, "alice@mail.test");

            // Pull-to-refresh in the inbox list syncs its folders; the list shows the new mail.
            SEMainActivity main = TestAccounts.openMain();
            MessageFragment<?> inbox = MailFlow.find(main.getSupportFragmentManager(), MessageFragment.class);
            ListView list = inbox.getView().findViewById(R.id.list);
            // Waiting for a row that is already local makes sure the list has loaded before the
            // pull.
            TestAccounts.waitFor(() -> MailFlow.row(list, "Hello") != null);
            pullToRefresh(inbox.getView().findViewById(R.id.pull_to_refresh_view));
            MailFlow.awaitStopped(MailFlow.runStarted(SyncItemsService.class));
            TestAccounts.waitFor(() -> MailFlow.row(list, "Lunch") != null);

            // The full body of the listed message is downloaded after the sync.
            MailFlow.awaitStopped(MailFlow.runStarted(DownloadingMessagesService.class));
            assertTrue(MailSyncDb.getPresyncedItemIds(alice).isEmpty());
            // Newest first: the three messages were sent as Hello, Report, Lunch, each at least 5
            // ms apart.
            assertEquals("Lunch, Report, Hello", MailFlow.subjects(alice, StandardFolder.INBOX));
        } finally {
            MailFlow.offline(host);
        }
    }

    @Test
    public void messageWithoutSubjectIsStoredBySync() throws Exception {
        FeedServer host = MailFlow.freshAndOnline();
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            // A null subject is passed straight to the store message.
            MailFlow.send(bob, null, null, "alice@mail.test");
            MailFlow.syncNow(alice);
            // The inbox holds the one message; it has no subject.
            assertEquals("null", MailFlow.subjects(alice, StandardFolder.INBOX));
        } finally {
            MailFlow.offline(host);
        }
    }
}
