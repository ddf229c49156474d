package com.ixderia.secureemail.message;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.didisoft.pgp.KeyPairInformation;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.view.AttachmentView;
import com.ixderia.standin.FeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Test helper for the message screens: keys, mail sent through the mail store, waiting, the passphrase prompt. */
final class Mail {

    private Mail() {
    }

    /**
     * A fresh mail store and the web host of the app's connectivity check (stop it after the test);
     * the app may read shared storage, as opening attachments needs.
     */
    static FeedServer setUpAttachments() throws IOException {
        TestAccounts.freshMailStore();
        FeedServer web = TestAccounts.web();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return web;
    }

    /** A key pair made in the app's keystore, as the key creation screen makes it (small, for speed). */
    static KeyPairInformation key(Account account, String passphrase) throws Exception {
        KeyGenParams params = new KeyGenParams();
        params.email = account.getPgpUserId();
        params.comment = passphrase;
        params.keySize = 1024;
        return KeyManager.generateKeyPair(params);
    }

    /** Sends a message from one mailbox of the store to another. */
    static void send(Account from, Account to, String subject, String html, boolean readReceipt, File... files)
            throws Exception {
        Service sender = from.makeExchangeService();
        Message message = new Message();
        message.setSubject(subject);
        message.setBody(new Body(html, BodyType.HTML));
        message.setFrom(new Mailbox(from.getEmail(), from.getName()));
        message.getToRecipients().add(new Mailbox(to.getEmail(), to.getName()));
        message.setReadReceiptRequested(readReceipt);
        ItemId id = sender.createItem(message, StandardFolder.DRAFTS);
        for (File file : files) {
            sender.createAttachment(new FileAttachment(file.getPath(), file.getName()), id);
        }
        sender.send(id);
    }

    /**
     * Syncs the recipient's mailbox as the app does and opens its newest message with the intent
     * of its new-mail notification.
     */
    static SEMessageDetails receive(Account account) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Service server = account.makeExchangeService();
        List<Item> inbox = server.findItem(server.getFolder(StandardFolder.INBOX).getFolderId()).getItems();
        Item message = inbox.get(inbox.size() - 1);
        SyncFoldersService.startSync(app, account.getUuid());
        TestAccounts.runServicesUntil(() -> QueryHelper.getFolderIdByStandard(account, StandardFolder.INBOX) != null,
                SyncFoldersService.class);
        SyncItemsService.startSync(app, account.getUuid());
        TestAccounts.runServicesUntil(() -> QueryHelper.getMessageRowId(message.getItemId().getId()) >= 0,
                SyncItemsService.class);
        Intent intent = Shadows.shadowOf(SEMessageDetails.getPendingIntent(app, message.getItemId().getId(),
                message.getParentId().getId(), account.getUuid())).getSavedIntent();
        return Robolectric.buildActivity(SEMessageDetails.class, intent).setup().visible().get();
    }

    /** A file of the given name and text in a fresh folder. */
    static File file(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("attach").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Picks the item of the popup menu shown last, as a tap on its row does. */
    static void choose(int itemId) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /** Taps the attachment row of that name: the first tap downloads it, the tap after that opens it. */
    static void openAttachment(SEMessageDetails details, String name) {
        TestAccounts.waitFor(() -> attachment(details, name) != null);
        attachment(details, name).findViewById(R.id.attachment_open).performClick();
        waitForAttachment(details, name);
        attachment(details, name).findViewById(R.id.attachment_open).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the attachment row of that name shows it downloaded. */
    static void waitForAttachment(SEMessageDetails details, String name) {
        TestAccounts.waitFor(() -> attachment(details, name) != null
                && attachment(details, name).getAttachmentState() == AttachmentView.AttachmentState.Downloaded);
    }

    private static AttachmentView attachment(SEMessageDetails details, String name) {
        LinearLayout list = details.findViewById(R.id.attachments);
        for (int i = 0; i < list.getChildCount(); i++) {
            AttachmentView row = (AttachmentView) list.getChildAt(i);
            if (name.equals(((JwsAttachmentInfo) row.getTag()).name)) {
                return row;
            }
        }
        return null;
    }

    /** Presses a button of the dialog shown under the tag. */
    static void press(FragmentActivity activity, String tag, int button) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) shown.getDialog()).getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the passphrase prompt, types the passphrase and presses OK; returns the prompt. */
    static AlertDialog enterPassphrase(FragmentActivity activity, String passphrase) throws Exception {
        TestAccounts.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(DialogType.REQUEST_PASSWORD.name()) != null);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogType.REQUEST_PASSWORD.name());
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        dialog.findViewById(R.id.radio_passphrase).performClick();
        ((EditText) dialog.findViewById(R.id.password_textField)).setText(passphrase);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
