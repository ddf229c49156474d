package com.ixderia.secureemail.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.MessageFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.helper.SyncFoldersController;
import com.ixderia.secureemail.service.helper.SyncItemsController;
import com.ixderia.standin.FeedServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;

/**
 * Test helper for the mail jobs: the device goes online on Wi-Fi, another account sends mail
 * through the mail store, the app's started services run, and the lists are read as shown.
 */
public final class MailFlow {

    private MailFlow() {
    }

    /**
     * Turns Wi-Fi on and starts the connectivity check's host; stop the returned server after the
     * test (null when another one already serves the port).
     */
    static FeedServer online() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        SecureEmailApplication.updateWiFiState();
        try {
            return TestAccounts.web();
        } catch (BindException e) {
            return null;
        }
    }

    /** A new process and an empty mail store, and the device online as online makes it. */
    static FeedServer freshAndOnline() throws IOException {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        return online();
    }

    static void offline(FeedServer server) {
        if (server != null) {
            server.stop();
        }
    }

    /** The sender's mailbox sends a message to the addresses; inReplyTo may be null. */
    public static Message send(Account from, String subject, String inReplyTo, String... to) throws Exception {
        Thread.sleep(5); // distinct sent times keep the lists' order defined
        Service service = from.makeExchangeService();
        Message message = new Message();
        message.setSubject(subject);
        message.setBody(new Body("<p>" + subject + " body</p>", BodyType.HTML));
        message.setInReplyTo(inReplyTo);
        ItemId id = service.createItem(message, StandardFolder.DRAFTS);
        for (String address : to) {
            id = service.updateItem(id, new Property(MessagePropertyPath.TO_RECIPIENTS, new Mailbox(address)));
        }
        return (Message) service.send(id).getItems().get(0);
    }

    /** Brings the account's folders and default folders' mail in, as a sync does. */
    static void syncNow(Account account) {
        new SyncFoldersController(account, RuntimeEnvironment.getApplication()).sync().toBlocking().single();
        SyncItemsController items = new SyncItemsController(account,
                SecureEmailApplication.getNotificationController(account.getUuid()), account.makeExchangeService());
        items.sync(items.getDefaultFoldersToSync()).toList().toBlocking().single();
    }

    /**
     * Waits until the app has started a service of this type (others started meanwhile are
     * passed over) and runs it with that intent, as Android does.
     */
    static <T extends android.app.Service> ServiceController<T> runStarted(Class<T> type) {
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
    }

    /** Waits until the app has started a service of this type (others are passed over); its intent. */
    static Intent started(Class<? extends android.app.Service> type) {
        Intent[] found = new Intent[1];
        TestAccounts.waitFor(() -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until a service run by runStarted has stopped itself, its work done. */
    static void awaitStopped(ServiceController<?> service) {
        TestAccounts.waitFor(() -> Shadows.shadowOf(service.get()).isStoppedBySelf());
    }

    /** The resumed fragment of this type among the screen's fragments and their children. */
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The list's selection mode, whose menu the user taps. */
    static ActionMode actionMode(MessageFragment<?> fragment) throws ReflectiveOperationException {
        Field field = MessageFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    /** The row of the list that shows this subject, or null. */
    static View row(ListView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.subject);
            if (text != null && subject.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Subjects of the list's rows, top to bottom. */
    static String shown(ListView list) {
        StringBuilder subjects = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.subject);
            if (text != null) {
                subjects.append(subjects.length() == 0 ? "" : ", ").append(text.getText());
            }
        }
        return subjects.toString();
    }

    /** Subjects of the account's folder as the message list shows them, newest first. */
    static String subjects(Account account, StandardFolder folder) {
        String folderId = QueryHelper.getFolderIdByStandard(account, folder);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                SecureEmailContentProvider.messagesListUri, null, "userId = ? AND folderId = ?",
                new String[]{String.valueOf(account.getId()), String.valueOf(folderId)}, "sentTime DESC");
        StringBuilder subjects = new StringBuilder();
        while (cursor.moveToNext()) {
            subjects.append(subjects.length() == 0 ? "" : ", ")
                    .append(cursor.getString(cursor.getColumnIndex("subject")));
        }
        cursor.close();
        return subjects.toString();
    }
}
