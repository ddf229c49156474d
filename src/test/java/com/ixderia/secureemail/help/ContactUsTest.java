/*
 * Drives the Contact Us form of the main activity under Robolectric and checks what reaches the
 * support mailbox. setUp starts a key directory, resets process and mail store, creates Alice's
 * account and logs a second Service into the support mailbox of the same server. Each test calls
 * openForm, sets subject and text through fill, taps the send menu item, and reads the support
 * inbox through inbox(). The cases are a plain send with a picked file, a send encrypted to a key
 * found in the directory, refusal of blank fields, and leaving the form while the send is pending.
 */
package com.ixderia.secureemail.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import com.didisoft.pgp.CompressionAlgorithm;
import com.didisoft.pgp.CypherAlgorithm;
import com.didisoft.pgp.HashAlgorithm;
import com.didisoft.pgp.KeyAlgorithm;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPLib;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.KeySearchService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.standin.FeedServer;
import com.ixderia.standin.KeyDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
    /**
     * Server returned by TestAccounts.web(); it is kept only so tearDown can stop it.
     */
    private FeedServer mConnectivityCheck;
    /**
     * Started in setUp and stopped in tearDown; the encryption test publishes the support public
     * key here.
     */
    private final KeyDirectoryServer mDirectory = new KeyDirectoryServer();
    private Account mAlice;
    /**
     * Logged into the support mailbox; inbox() reads received mail through it.
     */
    private Service mSupport;
    /**
     * Set by openForm, so every test must call openForm before touching the activity.
     */
    private SEMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mConnectivityCheck = TestAccounts.web();
        mDirectory.start();
        // The process and mail store are reset before Alice's account is created, so the account
        // is made in the reset store.
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        mAlice = TestAccounts.create("alice@example.com", "Alice-pass1");
        // the support address is a mailbox of the same server
        mSupport = new Service(mAlice.getUrl(), "support@example.com", "Support-pass1");
        mSupport.getFolder(StandardFolder.INBOX);
    }

    @After
    public void tearDown() {
        mDirectory.stop();
        mConnectivityCheck.stop();
    }

    @Test
    public void formWithAttachmentAndLogReachesSupport() throws Exception {
        openForm();
        // The file is written into the app's external files directory and later handed back as the
        // picked attachment.
        File notes = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "screen.txt");
        Files.write(notes.toPath(), "what I saw".getBytes(StandardCharsets.UTF_8));
        // The read permission is granted before the attachment tap.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.add_attachment);
        // The activity started for a result by the tap is answered with RESULT_OK and the file's
        // URI, as a file picker would answer.
        Shadows.shadowOf(mMain).receiveResult(Shadows.shadowOf(mMain).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Spinner category = mMain.findViewById(R.id.category_spinner);
        // Position 1 is chosen, and the expected subject is built from that entry's text: with an
        // entry "X" the subject must read "X: Cannot sync".
        category.setSelection(1);
        fill("Cannot sync", "The inbox stays empty.");
        Shadows.shadowOf(mMain).clickMenuItem(R.id.send);
        // Waits until the support inbox holds a message, naming SendMessageService as the service
        // to run meanwhile.
        TestAccounts.runServicesUntil(() -> !inbox().isEmpty(), SendMessageService.class);

        Message received = inbox().get(0);
        assertEquals(category.getSelectedItem() + ": Cannot sync", received.getSubject());
        assertTrue(received.getBody().getText().contains("The inbox stays empty."));
        List<String> names = new ArrayList<>();
        for (AttachmentInfo attachment : received.getAttachments()) {
            names.add(attachment.getName());
        }
        // The order is the order getAttachments returns: the picked file first, then
        // SECUREEMAIL.txt.
        assertEquals("[screen.txt, SECUREEMAIL.txt]", names.toString());
        Service alice = mAlice.makeExchangeService();
        // The first item of Alice's sent folder is her copy of the same mail; its subject must
        // match the received one.
        Item sent = alice.findItem(alice.getFolder(StandardFolder.SENT_ITEMS).getFolderId()).getItems().get(0);
        assertEquals(received.getSubject(), alice.getMessage(sent.getItemId()).getSubject());
    }

    @Test
    public void withAKeyTheMessageIsEncryptedForSupport() throws Exception {
        KeyGenParams own = new KeyGenParams();
        own.email = mAlice.getPgpUserId();
        own.comment = "alice phrase";
        own.keySize = 1024;
        KeyManager.generateKeyPair(own);
        // The support key pair lives in a separate KeyStore in a temporary directory, so only the
        // test holds the private key the final decryption needs.
        KeyStore supportKeys = new KeyStore(new File(Files.createTempDirectory("support").toFile(), "keys").getPath(), "x");
        KeyPairInformation supportKey = supportKeys.generateKeyPair(1024, "Support <support@example.com>", KeyAlgorithm.RSA,
                "support phrase", new CompressionAlgorithm[0], new HashAlgorithm[0], new CypherAlgorithm[0]);
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // The third argument asks for ASCII armour, which is the form the directory takes as a
        // string.
        supportKeys.exportPublicKey(armored, supportKey.getKeyID(), true);
        mDirectory.publishKey(armored.toString("UTF-8"), null);
        ShadowSettings.setCanDrawOverlays(true);

        openForm();
        fill("Keys", "Secret details");
        Shadows.shadowOf(mMain).clickMenuItem(R.id.send);
        // The send first asks for Alice's passphrase; the test waits for that dialog by its tag
        // before reading it.
        TestAccounts.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag(DialogType.REQUEST_PASSWORD.name()) != null);
        AlertDialog passphrase = (AlertDialog) ((DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(DialogType.REQUEST_PASSWORD.name())).getDialog();
        // The passphrase radio is chosen so the typed text counts as the passphrase and not as a
        // key word.
        passphrase.findViewById(R.id.radio_passphrase).performClick();
        ((EditText) passphrase.findViewById(R.id.password_textField)).setText("alice phrase");
        passphrase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the support key is not certified: the sender is warned and sends anyway
        TestAccounts.runServicesUntil(() -> ShadowDialog.getLatestDialog() != passphrase, KeySearchService.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the warning is confirmed, the loop waits for the mail to land as in the plain test.
        TestAccounts.runServicesUntil(() -> !inbox().isEmpty(), SendMessageService.class);

        String body = inbox().get(0).getBody().getText();
        // The plain text must not show in the received body.
        assertFalse(body.contains("Secret details"));
        // (?s) lets . match line ends, so the greedy parts on either side cut away everything
        // around the armoured block; the body carries <br> tags, which are turned back into line
        // ends in any case.
        String pgp = body.replaceAll("(?s).*(-----BEGIN PGP MESSAGE-----.*-----END PGP MESSAGE-----).*", "$1")
                .replaceAll("(?i)<br>", "\n");
        // Decryption with the support store and phrase must give back the typed text.
        assertEquals("Secret details", new PGPLib().decryptString(pgp, supportKeys, "support phrase"));
    }

    @Test
    public void emptySubjectOrTextIsRefused() throws Exception {
        openForm();
        // A subject made only of a space counts as empty.
        fill(" ", "Something");
        sendRefusedWith(R.string.contact_us_error_no_subject);
        // The subject is now set and the text is empty, so the second refusal reason is shown.
        fill("Question", "");
        sendRefusedWith(R.string.contact_us_error_no_message);
        // openForm cleared the started services, so null here means neither refused send started a
        // service.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(inbox().isEmpty());
    }

    @Test
    public void leavingTheFormBeforeTheConnectionCheckAnswersIsHarmless() throws Exception {
        openForm();
        fill(" ", "Something");
        Shadows.shadowOf(mMain).clickMenuItem(R.id.send);
        // the user opens another screen before the check answers
        mMain.openPreviousFragment(DrawerItem.ABOUT);
        // Runs the fragment switch at once, so the form is gone before the pending send can
        // answer.
        mMain.getSupportFragmentManager().executePendingTransactions();
        // Waits until the progress dialog is gone, which marks the end of the pending check.
        TestAccounts.waitFor(() -> mMain.getSupportFragmentManager().findFragmentByTag(DialogType.PROGRESS_DIALOG.name()) == null);
        assertTrue(inbox().isEmpty());
    }

    /**
     * Taps send and waits until the latest toast equals the string resource; the reset clears it
     * so the next call cannot match a stale toast.
     */
    private void sendRefusedWith(int message) {
        Shadows.shadowOf(mMain).clickMenuItem(R.id.send);
        TestAccounts.waitFor(() -> mMain.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Marks MessageControlService bindable before the activity is built, idles the main looper so
     * the Contact Us fragment is attached, then clears started services so later checks see only
     * what the test causes.
     */
    private void openForm() {
        TestAccounts.bindable(MessageControlService.class);
        mMain = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        mMain.openPreviousFragment(DrawerItem.CONTACT_US);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private void fill(String subject, String text) {
        ((EditText) mMain.findViewById(R.id.subject)).setText(subject);
        ((EditText) mMain.findViewById(R.id.message_content)).setText(text);
    }

    /**
     * Fetches every item of the support inbox in full through getMessage, in the order findItem
     * returns; an empty inbox gives an empty list.
     */
    private List<Message> inbox() throws Exception {
        List<Message> messages = new ArrayList<>();
        for (Item item : mSupport.findItem(mSupport.getFolder(StandardFolder.INBOX).getFolderId()).getItems()) {
            messages.add(mSupport.getMessage(item.getItemId()));
        }
        return messages;
    }
}
