/*
 * Builds a conversation in the mail store: bob's "Lunch", alice's reply to it, and bob's reply to
 * that reply, plus a separate "Report". The test then syncs alice and switches her account to the
 * threaded view. It opens the conversation from the main list, checks that the thread shows
 * collapsed and then expanded, and rotates the screen with the move-to-folder dialog open to check
 * that the dialog is gone. Finally it deletes the whole conversation and checks in the store what
 * is left in the inbox, Deleted Items and Sent Items.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageListDetails;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.MessageFragment;
import com.ixderia.secureemail.fragment.ThreadChatMessageListFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Reads the store, not the local database, but resolves the folder id through the local
     * database, so the account must have synced first. Each subject is followed by ';', and an
     * empty folder gives "".
     */
    private static String storeSubjects(Account account, StandardFolder folder) throws Exception {
        StringBuilder subjects = new StringBuilder();
        for (Item item : account.makeExchangeService().findItem(
                new FolderId(QueryHelper.getFolderIdByStandard(account, folder))).getItems()) {
            subjects.append(((Message) item).getSubject()).append(';');
        }
        return subjects.toString();
    }

    @Test
    public void conversationOpensOldestFirstAndIsDeletedWhole() throws Exception {
        FeedServer host = MailFlow.freshAndOnline();
        try {
            Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
            Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
            Message first = MailFlow.send(bob, "Lunch", null, "alice@mail.test");
            // Replies are chained through the internet message ids. "RE: Noon" answers "Lunch",
            // and "RE: At one" answers "RE: Noon". MailFlow.send sleeps 5 ms before each message,
            // so their sent times differ.
            Message answer = MailFlow.send(alice, "RE: Noon", first.getInternetMessageId(), "bob@mail.test");
            MailFlow.send(bob, "RE: At one", answer.getInternetMessageId(), "alice@mail.test");
            MailFlow.send(bob, "Report", null, "alice@mail.test");
            MailFlow.syncNow(alice);
            // The view type is saved to preferences before the main screen opens.
            alice.setInterfaceViewType(Account.InterfaceViewType.THREADED_VIEW);
            alice.save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));

            // The threaded inbox lists the conversation by its newest message; a tap opens it.
            SEMainActivity main = TestAccounts.openMain();
            MessageFragment<?> threads = MailFlow.find(main.getSupportFragmentManager(), MessageFragment.class);
            ListView list = threads.getView().findViewById(R.id.list);
            // Two rows are expected: "Report", the newest, and the conversation listed under its
            // newest message. The shown subjects read "Re:" where the sent ones read "RE:".
            TestAccounts.waitFor(() -> "Report, Re: At one".equals(MailFlow.shown(list)));
            MailFlow.row(list, "Re: At one").findViewById(R.id.clickable_part).performClick();
            // The tap started the details screen; its intent is reused to build that screen and
            // later to reopen it.
            Intent open = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(SEMessageListDetails.class.getName(), open.getComponent().getClassName());

            // The thread, oldest first: collapsed to its ends, then expanded.
            ActivityController<SEMessageListDetails> detailsScreen = Robolectric.buildActivity(SEMessageListDetails.class, open)
                    .setup().visible();
            SEMessageListDetails details = detailsScreen.get();
            ThreadChatMessageListFragment thread = MailFlow.find(details.getSupportFragmentManager(),
                    ThreadChatMessageListFragment.class);
            ListView messages = thread.getView().findViewById(R.id.list);
            // Collapsed, the thread shows only its first and last messages, oldest first.
            TestAccounts.waitFor(() -> "Lunch, Re: At one".equals(MailFlow.shown(messages)));
            MailFlow.row(messages, "Lunch").findViewById(R.id.thread_count_view).performClick();
            // After the count view is tapped, all three messages are listed.
            TestAccounts.waitFor(() -> "Lunch, Re: Noon, Re: At one".equals(MailFlow.shown(messages)));
            TextView sender = MailFlow.row(messages, "Lunch").findViewById(R.id.from);
            assertEquals("bob@mail.test <bob@mail.test>", sender.getText().toString());

            // The folders to move to are offered; the device turns meanwhile and the offer closes.
            MailFlow.row(messages, "Lunch").findViewById(R.id.clickable_part).performLongClick();
            TestAccounts.waitFor(() -> MailFlow.actionMode(thread) != null);
            MailFlow.actionMode(thread).getMenu().performIdentifierAction(R.id.moveButton, 0);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(details.getSupportFragmentManager().findFragmentByTag(DialogType.SELECT_FOLDER.name()));
            Configuration landscape = new Configuration(details.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // The configuration change recreates the activity, so the check below asks the new
            // instance from detailsScreen.get(), not the old reference.
            detailsScreen.configurationChange(landscape);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNull(detailsScreen.get().getSupportFragmentManager().findFragmentByTag(DialogType.SELECT_FOLDER.name()));
            // The conversation is opened again for the delete.
            details = Robolectric.buildActivity(SEMessageListDetails.class, open).setup().visible().get();

            // Deleting the conversation moves all of it to Deleted Items in the store.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the lists' plain starts
            // Robolectric clicks the menu item; the confirm dialog is then found by its
            // DELETE_MESSAGE tag.
            Shadows.shadowOf(details).clickMenuItem(R.id.delete);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager()
                    .findFragmentByTag(DialogType.DELETE_MESSAGE.name());
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(details.isFinishing());
            MessageControlService control = MailFlow.runStarted(MessageControlService.class).get();
            // For "a;b;c;", split gives three parts because the trailing empty part is dropped;
            // the wait ends when the three conversation messages sit in Deleted Items.
            TestAccounts.waitFor(() -> storeSubjects(alice, StandardFolder.DELETED_ITEMS)
                    .split(";").length == 3);
            TestAccounts.waitFor(() -> control.isOngoingOperationForAccount(alice.getId()) == null);
            assertEquals("Report;", storeSubjects(alice, StandardFolder.INBOX));
            // Sent Items is empty because alice's own reply, part of the conversation, was deleted
            // along with the rest.
            assertEquals("", storeSubjects(alice, StandardFolder.SENT_ITEMS));
        } finally {
            MailFlow.offline(host);
        }
    }
}
