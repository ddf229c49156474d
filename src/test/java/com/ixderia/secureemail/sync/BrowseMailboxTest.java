/*
 * Runs message-list actions in the main activity against a mail host and checks their results in
 * the Exchange store. Before each test, mailbox sends four messages between two accounts, adds a
 * Projects folder under the inbox and syncs; after each test the host goes offline. Tests open a
 * view type through open, act on rows by long press and the selection menu, and call
 * awaitOperation after each action so operations never overlap. storeSubjects reads folder
 * contents straight from the server, and drawerRow with openDrawerItem reach drawer entries by
 * their label.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.independentsoft.exchange.Category;
import com.independentsoft.exchange.CategoryColor;
import com.independentsoft.exchange.CategoryList;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.fragment.MessageFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseMailboxTest {

    private FeedServer mHost;
    private Account mAlice;
    /**
     * Null until open runs; drawerRow and openDrawerItem need it.
     */
    private SEMainActivity mMain;

    /** Bob has written three messages to alice; she sent one; her server has a folder Projects. */
    @Before
    public void mailbox() throws Exception {
        // The host returned here is handed to MailFlow.offline after each test.
        mHost = MailFlow.freshAndOnline();
        mAlice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
        // The send order fixes the expected list orders, with Memo the newest.
        MailFlow.send(bob, "Lunch", null, "alice@mail.test");
        MailFlow.send(bob, "Report", null, "alice@mail.test");
        MailFlow.send(mAlice, "Plans", null, "bob@mail.test");
        MailFlow.send(bob, "Memo", null, "alice@mail.test");
        // The folder is created on the server, and syncNow then brings messages and folders into
        // the app before any screen opens.
        mAlice.makeExchangeService().createFolder(new Folder("Projects"), StandardFolder.INBOX);
        MailFlow.syncNow(mAlice);
    }

    @After
    public void offline() {
        MailFlow.offline(mHost);
    }

    /**
     * The view type is saved to preferences before the main activity opens. Returns the first
     * MessageFragment found in the fragment tree.
     */
    private MessageFragment<?> open(Account.InterfaceViewType view) {
        mAlice.setInterfaceViewType(view);
        mAlice.save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));
        mMain = TestAccounts.openMain();
        return MailFlow.find(mMain.getSupportFragmentManager(), MessageFragment.class);
    }

    private static ListView list(MessageFragment<?> fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /** The user long-presses a row, then taps an item of the selection's menu. */
    private static void act(MessageFragment<?> fragment, String subject, int action) throws Exception {
        // The long press starts the selection mode. The test waits for its title to read 1, one
        // row selected, before running the menu item by id.
        MailFlow.row(list(fragment), subject).findViewById(R.id.clickable_part).performLongClick();
        TestAccounts.waitFor(() -> "1".equals(String.valueOf(MailFlow.actionMode(fragment).getTitle())));
        MailFlow.actionMode(fragment).getMenu().performIdentifierAction(action, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the message service has finished the account's operation. */
    private void awaitOperation(MessageFragment<?> fragment) {
        // Polls until the manager reports no ongoing operation (null) for the account's id.
        TestAccounts.waitFor(() -> fragment.getMessageControlManager().isOngoingOperationForAccount(mAlice.getId()) == null);
    }

    private String storeSubjects(StandardFolder folder) throws Exception {
        Service service = mAlice.makeExchangeService();
        // Resolves the standard folder to its id on the server and delegates.
        return storeSubjects(service.getFolder(folder).getFolderId());
    }

    /**
     * Appends each item's subject followed by a semicolon in server order, so one message gives
     * "Lunch;" and an empty folder gives an empty string. Every item is cast to Message.
     */
    private String storeSubjects(FolderId folder) throws Exception {
        StringBuilder subjects = new StringBuilder();
        for (Item item : mAlice.makeExchangeService().findItem(folder).getItems()) {
            subjects.append(((Message) item).getSubject()).append(';');
        }
        return subjects.toString();
    }

    /**
     * Builds each adapter row fresh and compares its name text with the label string. The matching
     * row is tagged with its position under R.id.drawer_list so openDrawerItem can click it. If no
     * row matches, an AssertionError names the label.
     */
    private View drawerRow(int label) {
        ListView drawer = mMain.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView text = row.findViewById(R.id.name);
            if (text != null && mMain.getString(label).contentEquals(text.getText())) {
                row.setTag(R.id.drawer_list, i);
                return row;
            }
        }
        throw new AssertionError("no drawer item " + mMain.getString(label));
    }

    /** The user taps the entry in the drawer. */
    private void openDrawerItem(int label) {
        ListView drawer = mMain.findViewById(R.id.drawer_list);
        View row = drawerRow(label);
        int position = (Integer) row.getTag(R.id.drawer_list);
        // The position serves as both position and id for the click.
        drawer.performItemClick(row, position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markingReadInTheChatListReachesTheStore() throws Exception {
        // The chat view lists the inbox with the sent mail, newest first.
        MessageFragment<?> chat = open(Account.InterfaceViewType.CHAT_VIEW);
        TestAccounts.waitFor(() -> MailFlow.shown(list(chat)).startsWith("Memo, Plans, Report"));
        // The row's tag is its binder, which holds the server item id used to read the read state
        // from the store.
        String itemId = ((MessageListItemBinder) MailFlow.row(list(chat), "Report").getTag()).itemId;

        // Each mark must reach the server and its operation must end before the next action
        // starts.
        act(chat, "Report", R.id.markAsReadButton);
        TestAccounts.waitFor(() -> mAlice.makeExchangeService().getMessage(itemId).isRead());
        awaitOperation(chat);
        act(chat, "Report", R.id.markAsUnreadButton);
        TestAccounts.waitFor(() -> !mAlice.makeExchangeService().getMessage(itemId).isRead());
        awaitOperation(chat);
    }

    @Test
    public void movingAndDeletingInTheListReachTheStore() throws Exception {
        MessageFragment<?> inbox = open(Account.InterfaceViewType.SEPARATED_FOLDERS);
        // The separated view lists only the inbox, newest first; Plans is in sent mail and does
        // not appear.
        TestAccounts.waitFor(() -> "Memo, Report, Lunch".equals(MailFlow.shown(list(inbox))));

        // Move: the user picks the folder from the list offered.
        act(inbox, "Lunch", R.id.moveButton);
        DialogFragment pick = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(DialogType.SELECT_FOLDER.name());
        ListView folders = ((AlertDialog) pick.getDialog()).getListView();
        // The folder list fills asynchronously, so the test waits for rows before scanning for
        // Projects.
        TestAccounts.waitFor(() -> folders.getAdapter().getCount() > 0);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            if ("Projects".contentEquals(((TextView) row.findViewById(android.R.id.text1)).getText())) {
                folders.performItemClick(row, i, folders.getAdapter().getItemId(i));
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        FolderId projects = null;
        // Projects' id is found by syncing folders from the mailbox root and matching the display
        // name. target is a final copy because projects is reassigned and a lambda cannot capture
        // it.
        for (Folder folder : mAlice.makeExchangeService().syncFolders(StandardFolder.MAILBOX_ROOT).getCreatedFolders()) {
            if ("Projects".equals(folder.getDisplayName())) {
                projects = folder.getFolderId();
            }
        }
        FolderId target = projects;
        TestAccounts.waitFor(() -> "Lunch;".equals(storeSubjects(target)));
        awaitOperation(inbox);

        // Delete: moved to Deleted Items.
        act(inbox, "Report", R.id.deleteButton);
        DialogFragment delete = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(DialogType.DELETE_MESSAGE.name());
        ((AlertDialog) delete.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The confirmed delete must land the message in Deleted Items, leaving only Memo in the
        // inbox after the earlier move.
        TestAccounts.waitFor(() -> "Report;".equals(storeSubjects(StandardFolder.DELETED_ITEMS)));
        awaitOperation(inbox);
        assertEquals("Memo;", storeSubjects(StandardFolder.INBOX));
    }

    @Test
    public void searchSortAndSelectAllWorkOnTheList() throws Exception {
        // Her categories 1 "Urgent" on Lunch and 11 "Later" on Report: a search by name finds the one id only.
        Service server = mAlice.makeExchangeService();
        CategoryList categories = server.getCategoryList();
        // i runs from 1 to 11, so the nine middle categories are named "Tag 2" to "Tag 10".
        for (int i = 1; i <= 11; i++) {
            categories.getCategories().add(new Category(i == 1 ? "Urgent" : i == 11 ? "Later" : "Tag " + i, CategoryColor.RED));
        }
        server.updateCategoryList(categories);
        for (Item item : server.findItem(server.getFolder(StandardFolder.INBOX).getFolderId()).getItems()) {
            String subject = ((Message) item).getSubject();
            // Lunch gets Urgent, Report gets Later and Memo gets no category.
            server.updateItem(item.getItemId(), new Property(MessagePropertyPath.CATEGORIES,
                    "Lunch".equals(subject) ? "Urgent" : "Report".equals(subject) ? "Later" : null));
        }
        // A second sync brings the categories into the app before the list opens.
        MailFlow.syncNow(mAlice);
        MessageFragment<?> inbox = open(Account.InterfaceViewType.SEPARATED_FOLDERS);
        TestAccounts.waitFor(() -> "Memo, Report, Lunch".equals(MailFlow.shown(list(inbox))));

        // The first click sorts by subject ascending and the second descending, as the waits show.
        Shadows.shadowOf(mMain).clickMenuItem(R.id.set_sort_subject);
        TestAccounts.waitFor(() -> "Lunch, Memo, Report".equals(MailFlow.shown(list(inbox))));
        Shadows.shadowOf(mMain).clickMenuItem(R.id.set_sort_subject);
        TestAccounts.waitFor(() -> "Report, Memo, Lunch".equals(MailFlow.shown(list(inbox))));

        Toolbar toolbar = mMain.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // With submit false only the query text changes, and the list must filter as typed. "mem"
        // matches Memo's subject, "urgent" matches Lunch's category, and an empty query brings
        // back all three.
        search.setQuery("mem", false);
        TestAccounts.waitFor(() -> "Memo".equals(MailFlow.shown(list(inbox))));
        search.setQuery("urgent", false);
        TestAccounts.waitFor(() -> "Lunch".equals(MailFlow.shown(list(inbox))));
        search.setQuery("", false);
        TestAccounts.waitFor(() -> MailFlow.shown(list(inbox)).split(", ").length == 3);

        // Select all opens the selection mode with all three rows counted in its title.
        Shadows.shadowOf(mMain).clickMenuItem(R.id.select_all);
        TestAccounts.waitFor(() -> "3".equals(String.valueOf(MailFlow.actionMode(inbox).getTitle())));
    }

    @Test
    public void drawerOpensSentDraftsAndUnread() throws Exception {
        // The draft is created on the server after the setup sync, so the app does not have it
        // yet.
        mAlice.makeExchangeService().createItem(draft("Idea"), StandardFolder.DRAFTS);
        open(Account.InterfaceViewType.SEPARATED_FOLDERS);

        openDrawerItem(R.string.sent);
        MessageFragment<?> sent = MailFlow.find(mMain.getSupportFragmentManager(), MessageFragment.class);
        TestAccounts.waitFor(() -> "Plans".equals(MailFlow.shown(list(sent))));

        // Drafts are not synced with the inbox: the empty list syncs its folder once.
        openDrawerItem(R.string.drafts);
        MessageFragment<?> drafts = MailFlow.find(mMain.getSupportFragmentManager(), MessageFragment.class);
        // The drafts list starts a SyncItemsService; the test runs that service and waits for it
        // to stop before the draft can appear.
        MailFlow.awaitStopped(MailFlow.runStarted(SyncItemsService.class));
        TestAccounts.waitFor(() -> "Idea".equals(MailFlow.shown(list(drafts))));

        // Unread: the entry counts the inbox's unread mail and lists the inbox.
        TestAccounts.waitFor(() -> "3".contentEquals(((TextView) drawerRow(R.string.panel_unread)
                .findViewById(R.id.unread_count)).getText()));
        openDrawerItem(R.string.panel_unread);
        MessageFragment<?> unread = MailFlow.find(mMain.getSupportFragmentManager(), MessageFragment.class);
        TestAccounts.waitFor(() -> "Memo, Report, Lunch".equals(MailFlow.shown(list(unread))));
    }

    /**
     * Builds a message with only a subject set, to be stored straight into Drafts.
     */
    private static Message draft(String subject) {
        Message message = new Message();
        message.setSubject(subject);
        return message;
    }
}
