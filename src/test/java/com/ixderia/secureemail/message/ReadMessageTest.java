/*
 * Robolectric tests of the message details screen, for mail that Bob's account sends to Alice's.
 * They cover a signed, encrypted message whose signer key comes only from the key directory, an
 * encrypted inline image referenced by cid, headers, body and attachment with a read receipt, the
 * reply, address and delete actions, and a plain address inside an article tag turned into a link.
 * setUp resets the mail store, starts a key directory server and a feed server, and creates both
 * accounts; tearDown stops the two servers. body reads the HTML last loaded into the message
 * WebView, which tests poll through TestAccounts.waitFor, and inFolder asks the mail server
 * whether a subject reached a folder.
 */
package com.ixderia.secureemail.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import com.didisoft.pgp.KeyPairInformation;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.constant.DialogTag;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.FeedServer;
import com.ixderia.standin.KeyDirectoryServer;
import com.ixderia.standin.PolicySettingsProvider;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ReadMessageTest {
    private KeyDirectoryServer mDirectory;
    private FeedServer mWeb;
    /**
     * Alice receives in every test and Bob sends.
     */
    private Account mAlice;
    private Account mBob;

    @Before
    public void setUp() throws Exception {
        // Robolectric's spinner calls its listener on every selection, the composer's reselects.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestAccounts.freshMailStore();
        mDirectory = new KeyDirectoryServer();
        mDirectory.start();
        mWeb = new FeedServer();
        mWeb.start();
        mAlice = TestAccounts.create("alice@127.0.0.1", "Secret-pass1");
        mBob = TestAccounts.create("bob@127.0.0.1", "Secret-pass2");
    }

    @After
    public void tearDown() {
        mDirectory.stop();
        mWeb.stop();
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call on message_content, or "" before any
     * load, so a waited contains() check stays false instead of throwing on null.
     */
    static String body(SEMessageDetails details) {
        ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf((WebView) details.findViewById(R.id.message_content))
                .getLastLoadDataWithBaseURL();
        return loaded == null ? "" : loaded.data;
    }

    /**
     * Lists the items of the account's standard folder straight from the mail server; items that
     * are not Messages are skipped, and the subject must match exactly, so "Agenda" does not match
     * "Read: Agenda".
     */
    private static boolean inFolder(Account account, StandardFolder folder, String subject) throws Exception {
        Service server = account.makeExchangeService();
        for (Item item : server.findItem(server.getFolder(folder).getFolderId()).getItems()) {
            if (item instanceof Message && subject.equals(((Message) item).getSubject())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signedEncryptedMessageOpensWithRightPassphraseOnly() throws Exception {
        KeyPairInformation aliceKey = Mail.key(mAlice, "alice phrase");
        KeyPairInformation bobKey = Mail.key(mBob, "bob phrase");
        // The body is encrypted to Alice's key only and signed with Bob's key.
        String html = KeyManager.encryptBodyToHtml("Meet at noon", bobKey.getKeyID(), "bob phrase",
                new long[]{aliceKey.getKeyID()});
        // On Alice's side Bob's key is only in the key directory.
        mDirectory.publishKey(KeyManager.exportPublicKey2(bobKey.getKeyID()), null);
        // With Bob's key removed from the local store, the non-null getKey further down shows the
        // screen fetched it from the directory to check the signature.
        KeyManager.deleteKey(bobKey.getKeyID());
        Mail.send(mBob, mAlice, "Plans", html, false);

        SEMessageDetails details = Mail.receive(mAlice);
        // A wrong passphrase must leave the prompt open with its incorrect-passphrase message
        // shown, and must not reveal the plaintext.
        AlertDialog prompt = Mail.enterPassphrase(details, "wrong phrase");
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.incorrect_pass_message).getVisibility());
        assertTrue(!body(details).contains("Meet at noon"));

        Mail.enterPassphrase(details, "alice phrase");
        TestAccounts.waitFor(() -> body(details).contains("Meet at noon"));
        TextView signed = details.findViewById(R.id.signed);
        // The signed label naming Bob appears only after the signature was checked against the
        // fetched key.
        TestAccounts.waitFor(() -> signed.getText().toString().contains(mBob.getName()));
        assertNotNull(KeyManager.getKey(bobKey.getKeyID()));

        details.findViewById(R.id.more_options).performClick();
        // Forwarding an encrypted message opens a composer that asks for the passphrase again; its
        // subject is only checked to end in Plans after some prefix.
        Mail.choose(R.id.forward);
        SEMessageComposeHTML forward = Robolectric.buildActivity(SEMessageComposeHTML.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        Mail.enterPassphrase(forward, "alice phrase");
        EditText subject = forward.findViewById(R.id.subject);
        TestAccounts.waitFor(() -> subject.getText().toString().matches(".+Plans"));
    }

    @Test
    public void encryptedInlineImageIsDecryptedIntoTheBody() throws Exception {
        // The policy manager has every attachment of an encrypted message decrypted.
        Robolectric.setupContentProvider(PolicySettingsProvider.class, PolicySettingsProvider.SETTINGS_AUTHORITY);
        ContentValues policy = new ContentValues();
        policy.put("package", "com.ixderia.secureemail");
        policy.put("key", "decryptAllAttachments");
        policy.put("value", "true");
        // Writes the decryptAllAttachments setting to the provider's apksettings table;
        // syncSettings then reads it into the app so the setting holds before the message is
        // received.
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://" + PolicySettingsProvider.SETTINGS_AUTHORITY + "/apksettings"), policy);
        AppSettings.syncSettings();
        long[] to = {Mail.key(mAlice, "alice phrase").getKeyID()};
        long bobKey = Mail.key(mBob, "bob phrase").getKeyID();
        String html = KeyManager.encryptBodyToHtml("<p>Logo: <img src=\"cid:logo.png@01\"></p>", bobKey, "bob phrase", to);
        File logo = KeyManager.encryptAndSignToFile(new FileInputStream(Mail.file("logo.png", "PNG")), "logo.png",
                bobKey, "bob phrase", to);
        Mail.send(mBob, mAlice, "Logo", html, false, logo);

        SEMessageDetails details = Mail.receive(mAlice);
        // The encrypted image attachment must be present before the passphrase starts decryption
        // of the body that refers to it.
        Mail.waitForAttachment(details, logo.getName());
        Mail.enterPassphrase(details, "alice phrase");
        // (?s) lets .* span line breaks in the HTML, and \S* allows any directory in the file
        // path.
        TestAccounts.waitFor(() -> body(details).matches("(?s).*src=file://\\S*/logo\\.png.*"));
    }

    @Test
    public void plainMessageShowsHeadersBodyAttachmentAndSendsTheReadReceipt() throws Exception {
        // The test later answers a dialog tagged SEND_READ_RECEIPT, which opening this message is
        // expected to raise.
        Mail.send(mBob, mAlice, "Agenda", "<p>Hello Alice</p>", true, Mail.file("agenda.txt", "1. Budget"));

        SEMessageDetails details = Mail.receive(mAlice);
        TestAccounts.waitFor(() -> body(details).contains("Hello Alice"));
        assertEquals("Agenda", ((TextView) details.findViewById(R.id.subject)).getText().toString());
        String from = ((TextView) details.findViewById(R.id.from)).getText().toString();
        // The actual From text is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(from, from.contains(mBob.getName()));
        LinearLayout attachments = details.findViewById(R.id.attachments);
        assertEquals(1, attachments.getChildCount());

        Mail.press(details, DialogTag.SEND_READ_RECEIPT.name(), AlertDialog.BUTTON_POSITIVE);
        // MessageControlService is run until Bob's inbox on the server holds "Read: Agenda", which
        // shows the receipt was sent.
        TestAccounts.runServicesUntil(() -> inFolder(mBob, StandardFolder.INBOX, "Read: Agenda"),
                MessageControlService.class);
    }

    @Test
    public void replyAddressActionAndDeleteWorkOnTheMessage() throws Exception {
        Mail.send(mBob, mAlice, "Agenda", "<p>Hello Alice</p>", false);
        SEMessageDetails details = Mail.receive(mAlice);
        TestAccounts.waitFor(() -> body(details).contains("Hello Alice"));

        details.findViewById(R.id.reply).performClick();
        SEMessageComposeHTML composer = Robolectric.buildActivity(SEMessageComposeHTML.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        EditText subject = composer.findViewById(R.id.subject);
        // The reply's subject is only checked to end in Agenda after some prefix.
        TestAccounts.waitFor(() -> subject.getText().toString().matches(".+Agenda"));

        details.findViewById(R.id.from).performClick();
        Mail.choose(R.id.send_message);
        // Tapping the From address and choosing send_message must start the composer with Bob's
        // address in the first CONTACTS entry.
        Intent write = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(SEMessageComposeHTML.class.getName(), write.getComponent().getClassName());
        assertTrue(write.getStringArrayExtra(ExtraKey.CONTACTS.name())[0].contains(mBob.getEmail()));

        Shadows.shadowOf(details).clickMenuItem(R.id.delete);
        Mail.press(details, DialogType.DELETE_MESSAGE.name(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the delete closes the screen at once; the server-side move to Deleted Items
        // happens later, through MessageControlService.
        assertTrue(details.isFinishing());
        TestAccounts.runServicesUntil(() -> inFolder(mAlice, StandardFolder.DELETED_ITEMS, "Agenda"),
                MessageControlService.class);
    }

    @Test
    public void plainAddressAfterAnArticleTagBecomesALink() throws Exception {
        // The address follows an article tag inside a paragraph; the body must end up with an
        // anchor whose href is exactly that address.
        Mail.send(mBob, mAlice, "Site", "<article><p>See http://example.test/plan</p></article>", false);
        SEMessageDetails details = Mail.receive(mAlice);
        TestAccounts.waitFor(() -> body(details).contains("<a href=\"http://example.test/plan\">"));
    }
}
