/*
 * Robolectric test that fills the local mail store from a mail server and reads the mail back
 * through the app's content provider URIs. Two accounts exchange a three-message thread and one
 * lone message, then the folder sync and the item sync for the inbox and sent items run for alice.
 * Four queries follow, each on its own URI: the inbox message list, the conversation list, the
 * folder list with unread counts, and one message joined with its body. The selections are built
 * from alice's user id and the inbox folder id, and the list queries pass their paging limit in
 * the projection.
 */
package com.ixderia.secureemail.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.helper.SyncFoldersController;
import com.ixderia.secureemail.sync.MailFlow;

@RunWith(RobolectricTestRunner.class)
public class LocalMailStoreTest {

    /** Stores the folder's mail as the item sync does. */
    private static void syncFolder(Account account, StandardFolder folder) throws Exception {
        // Looks up the local id of the standard folder, so the folder sync must have run first, or
        // there is no id to pass to the server.
        String folderId = QueryHelper.getFolderIdByStandard(account, folder);
        // Every item the server finds in the folder is passed to the inbox sync in one batch.
        MailSyncDb.syncInbox(account, account.makeExchangeService().findItem(new FolderId(folderId)).getItems(), null);
    }

    @Test
    public void syncedMailComesBackThroughTheProviderUris() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
        // One thread: bob writes, alice answers, bob answers again; and an unrelated message.
        Message first = MailFlow.send(bob, "Lunch", null, "alice@mail.test");
        // Each reply gives the internet message id of the message it answers, which is what links
        // the three messages into one thread.
        Message answer = MailFlow.send(alice, "RE: Lunch", first.getInternetMessageId(), "bob@mail.test");
        MailFlow.send(bob, "RE: RE: Lunch", answer.getInternetMessageId(), "alice@mail.test");
        MailFlow.send(bob, "Report", null, "alice@mail.test");

        // The folder sync has to finish before syncFolder can find the folder ids it needs.
        new SyncFoldersController(alice, RuntimeEnvironment.getApplication()).sync().toBlocking().single();
        syncFolder(alice, StandardFolder.INBOX);
        syncFolder(alice, StandardFolder.SENT_ITEMS);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String userId = String.valueOf(alice.getId());
        String inboxId = QueryHelper.getFolderIdByStandard(alice, StandardFolder.INBOX);

        // Message list: the inbox page, newest first, the limit given in the projection.
        Cursor list = resolver.query(SecureEmailContentProvider.messagesListUri, new String[]{"0, 50"},
                "userId = " + userId + " AND folderId = '" + inboxId + "'", null, "sentTime DESC");
        // Bob sent alice three messages ("Lunch", "RE: RE: Lunch", "Report"), so her inbox holds
        // three; her own answer is in sent items.
        assertEquals(3, list.getCount());
        list.moveToFirst();
        // "Report" was sent last, so with sentTime DESC it comes first, and it is still unread.
        assertEquals("Report", list.getString(list.getColumnIndex("subject")));
        assertEquals(0, list.getInt(list.getColumnIndex("isRead")));
        list.moveToLast();
        // The last row in newest-first order is the oldest inbox message, "Lunch"; its item id is
        // used for the single-message query below.
        String lunchId = list.getString(list.getColumnIndex("itemId"));
        list.close();

        // Conversation list: the thread's newest message stands for its three, one of them sent.
        Cursor conversations = resolver.query(SecureEmailContentProvider.conversationListUri, new String[]{"0, 50"},
                "userId = " + userId, new String[]{userId, StandardFolder.SENT_ITEMS.name()}, "sentTime DESC");
        // Two conversations: the Lunch thread and "Report"; "Report" is newer, so the thread sits
        // at position 1.
        assertEquals(2, conversations.getCount());
        conversations.moveToPosition(1);
        assertEquals("RE: RE: Lunch", conversations.getString(conversations.getColumnIndex("subject")));
        assertEquals(3, conversations.getInt(conversations.getColumnIndex("messagesCount")));
        // Counts the one message in the thread that alice sent herself, the "RE: Lunch" answer in
        // sent items.
        assertEquals(1, conversations.getInt(conversations.getColumnIndex("me")));
        conversations.close();

        // Folder list: the mailbox folders, the inbox counting its unread messages.
        Cursor folders = resolver.query(SecureEmailContentProvider.folderListUri, null,
                "FOLDER.userId = " + userId, null, "name");
        // Stays -1 if the inbox row never turns up, which makes the assertion below fail.
        int inboxUnread = -1;
        while (folders.moveToNext()) {
            if (inboxId.equals(folders.getString(folders.getColumnIndex("folderId")))) {
                inboxUnread = folders.getInt(folders.getColumnIndex("messageCount"));
            }
        }
        assertTrue(folders.getCount() >= 5);
        // None of the three inbox messages has been opened, so all three count.
        assertEquals(3, inboxUnread);
        folders.close();

        // One message: preview and body joined, found by its item id.
        Cursor message = resolver.query(SecureEmailContentProvider.messageUri, null,
                "itemId = ? AND userId = ?", new String[]{lunchId, userId}, null);
        assertTrue(message.moveToFirst());
        assertEquals("Lunch", message.getString(message.getColumnIndex("subject")));
        assertTrue(message.getString(message.getColumnIndex("htmlText")).contains("Lunch body"));
        assertTrue(message.getString(message.getColumnIndex("fromRecipient")).contains("bob@mail.test"));
        message.close();
    }
}
