/*
 * Drives the HTML composer end to end against a local mail server, with Alice as the sender and
 * Bob as a second mailbox created before each test. Sending, saving and syncing run only when the
 * test starts their services through Steps, so every step after a send waits on those calls. One
 * test delivers a rich message with an attachment and a read receipt, then uses the synced Sent
 * Items for a recipient suggestion. Two tests cover the encrypted path, where dialogs about
 * missing and untrusted keys come in a fixed order after Alice's passphrase. The last test checks
 * recipient validation.
 */
package com.ixderia.secureemail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSettings;

import com.android.ex.chips.RecipientEditTextView;
import com.didisoft.pgp.CompressionAlgorithm;
import com.didisoft.pgp.CypherAlgorithm;
import com.didisoft.pgp.HashAlgorithm;
import com.didisoft.pgp.KeyAlgorithm;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPLib;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.KeySearchService;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeAndSendTest {
    private Steps mSteps;
    private Account mAlice;

    @Before
    public void setUp() throws Exception {
        mSteps = new Steps();
        mAlice = Steps.alice();
        TestAccounts.create("bob@mail.test", "Bob-pass1");
    }

    @After
    public void tearDown() {
        mSteps.stop();
    }

    @Test
    public void richMessageWithAttachmentAndReceiptReachesInboxAndSentItems() throws Exception {
        SEMessageComposeHTML composer = Steps.composeFromList();
        ((EditText) composer.findViewById(R.id.to)).setText("bob@mail.test");
        ((EditText) composer.findViewById(R.id.subject)).setText("Plans");
        // Opening the more-options section makes the read-receipt checkbox reachable before it is
        // clicked.
        composer.findViewById(R.id.more_options_header).performClick();
        composer.findViewById(R.id.read_receipt_checkbox).performClick();
        ((Spinner) composer.findViewById(R.id.format_spinner)).setSelection(0);
        Steps.idle();

        // The attachment lives in the app's external files directory, and read permission is
        // granted so the composer can open it.
        File notes = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.txt");
        Files.write(notes.toPath(), "ten o'clock".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Shadows.shadowOf(composer).clickMenuItem(R.id.add_attachment_file);
        // The attach action starts a picker for a result; receiveResult answers that exact request
        // with the file's URI, just as a picker would.
        Shadows.shadowOf(composer).receiveResult(Shadows.shadowOf(composer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

        Shadows.shadowOf(composer).clickMenuItem(R.id.send);
        // The body contains angle brackets, and the received HTML shows them as &lt;ten&gt;, which
        // proves the composer escapes typed text.
        Steps.pageAnswers(composer, "See you at <ten>");
        // The composer finishes once the send is handed to the service. Syncing afterwards pulls
        // Sent Items into the app, which the suggestion step at the end depends on.
        Steps.runStarted(SendMessageService.class);
        assertTrue(composer.isFinishing());
        Steps.runStarted(SyncItemsService.class);

        List<Message> inbox = Steps.folder(mAlice.getUrl(), "bob@mail.test", "Bob-pass1", StandardFolder.INBOX);
        assertEquals(1, inbox.size());
        Message received = inbox.get(0);
        assertEquals("Plans", received.getSubject());
        assertTrue(received.getBody().getText().contains("See you at &lt;ten&gt;"));
        assertEquals("notes.txt", received.getAttachments().get(0).getName());
        assertTrue(received.isReadReceiptRequested());
        // Only the read receipt was ticked, so no delivery receipt may be requested.
        assertFalse(received.isDeliveryReceiptRequested());
        List<Message> sent = Steps.folder(mAlice.getUrl(), "alice@mail.test", "Alice-pass1", StandardFolder.SENT_ITEMS);
        assertEquals("Plans", sent.get(0).getSubject());

        // The next message suggests the address written to, from the synced Sent Items.
        RecipientEditTextView to = Steps.composeFromList().findViewById(R.id.to);
        to.requestFocus();
        to.append("bo");
        TestAccounts.waitFor(() -> to.getAdapter().getCount() > 0);
        // The widget opens its list itself only in a window Robolectric does not report as GONE.
        to.showDropDown();
        // Picking the first suggestion turns it into a chip, whose text ends in ", ".
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("bob@mail.test, ", to.getText().toString());
    }

    @Test
    public void encryptedMessageAsksAboutKeysAndOnlyTheKeyHolderReadsIt() throws Exception {
        KeyStore bobKeys = ownKeyAndBobsPublishedKey();

        SEMessageComposeHTML composer = Steps.composeFromList();
        // With Alice's own key present, the composer opens with encryption already checked.
        assertTrue(((CompoundButton) composer.findViewById(R.id.encrypt_checkbox)).isChecked());
        AlertDialog passphrase = sendWithPassphrase(composer, "bob@mail.test, carol@mail.test", "Secret", "Hidden words");

        // Carol has no key anywhere: send encrypted to the others. Bob's key is not certified.
        AlertDialog missing = dialogAfter(passphrase);
        assertTrue(((TextView) missing.findViewById(android.R.id.message)).getText().toString().contains("carol@mail.test"));
        missing.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog untrusted = dialogAfter(missing);
        assertTrue(((TextView) untrusted.findViewById(android.R.id.message)).getText().toString().contains("bob@mail.test"));
        untrusted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.runStarted(SendMessageService.class);

        Message received = Steps.folder(mAlice.getUrl(), "bob@mail.test", "Bob-pass1", StandardFolder.INBOX).get(0);
        assertEquals("Secret", received.getSubject());
        // Carol was dropped for having no key, so Bob is the only To recipient left.
        assertEquals(1, received.getToRecipients().size());
        String body = received.getBody().getText();
        assertFalse(body.contains("Hidden words"));
        // With (?s), the pattern can cross line breaks, so it isolates the armored block inside
        // the HTML body. Turning <br> back into newlines restores the armor's line structure. Only
        // Bob's own key store and passphrase can then recover the text.
        String pgp = body.replaceAll("(?s).*(-----BEGIN PGP MESSAGE-----.*-----END PGP MESSAGE-----).*", "$1")
                .replaceAll("(?i)<br>", "\n");
        assertEquals("Hidden words", new PGPLib().decryptString(pgp, bobKeys, "bob phrase"));
    }

    @Test
    public void decliningTheUntrustedKeyWarningKeepsTheMessageInDrafts() throws Exception {
        ownKeyAndBobsPublishedKey();
        AlertDialog passphrase = sendWithPassphrase(Steps.composeFromList(), "bob@mail.test", "Unsent", "Keep me");

        // Bob's key is not certified; the user declines to send.
        dialogAfter(passphrase).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Steps.runStarted(SaveMessageService.class);

        List<Message> drafts = Steps.folder(mAlice.getUrl(), "alice@mail.test", "Alice-pass1", StandardFolder.DRAFTS);
        assertEquals(1, drafts.size());
        assertEquals("Unsent", drafts.get(0).getSubject());
    }

    @Test
    public void emptyOrInvalidRecipientIsRefused() {
        // Sending with an empty To field and then with the incomplete "bob@" each sets a different
        // error on the field, and the composer stays open both times.
        SEMessageComposeHTML composer = Steps.composeFromList();
        EditText to = composer.findViewById(R.id.to);
        Shadows.shadowOf(composer).clickMenuItem(R.id.send);
        Steps.idle();
        assertEquals(composer.getString(R.string.message_compose_error_no_recipients), to.getError().toString());

        to.setText("bob@");
        Shadows.shadowOf(composer).clickMenuItem(R.id.send);
        Steps.idle();
        assertEquals(composer.getString(R.string.message_compose_error_fail_recipients), to.getError().toString());
        assertFalse(composer.isFinishing());
    }

    /** Makes Alice's key, and Bob's on his own device, published in the key directory only. */
    private KeyStore ownKeyAndBobsPublishedKey() throws Exception {
        // Alice's key is made in the app's KeyManager, and the string in comment is the one later
        // typed as her passphrase. Bob's key pair is kept in a separate temporary key store, and
        // only his armored public key is published to the directory. The app can therefore reach
        // it only through the key search, and the key is not certified.
        KeyGenParams own = new KeyGenParams();
        own.email = "Alice <alice@mail.test>";
        own.comment = "alice phrase";
        own.keySize = 1024;
        KeyManager.generateKeyPair(own);
        KeyStore bobKeys = new KeyStore(new File(Files.createTempDirectory("bob").toFile(), "keys").getPath(), "x");
        KeyPairInformation bobKey = bobKeys.generateKeyPair(1024, "Bob <bob@mail.test>", KeyAlgorithm.RSA, "bob phrase",
                new CompressionAlgorithm[0], new HashAlgorithm[0], new CypherAlgorithm[0]);
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        bobKeys.exportPublicKey(armored, bobKey.getKeyID(), true);
        mSteps.directory().publishKey(armored.toString("UTF-8"), null);
        ShadowSettings.setCanDrawOverlays(true);
        return bobKeys;
    }

    /** Fills in and sends the message, then unlocks Alice's key with her passphrase. */
    private static AlertDialog sendWithPassphrase(SEMessageComposeHTML composer, String to, String subject, String text) {
        ((EditText) composer.findViewById(R.id.to)).setText(to);
        ((EditText) composer.findViewById(R.id.subject)).setText(subject);
        ((EditText) composer.findViewById(R.id.plain_editor)).setText(text);
        Shadows.shadowOf(composer).clickMenuItem(R.id.send);
        Steps.idle();
        AlertDialog passphrase = (AlertDialog) ((DialogFragment) composer.getSupportFragmentManager()
                .findFragmentByTag(DialogType.REQUEST_PASSWORD.name())).getDialog();
        passphrase.findViewById(R.id.radio_passphrase).performClick();
        ((EditText) passphrase.findViewById(R.id.password_textField)).setText("alice phrase");
        passphrase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.start(KeySearchService.class);
        return passphrase;
    }

    /** The dialog shown after the given one. */
    private static AlertDialog dialogAfter(AlertDialog previous) {
        // The latest dialog is compared by identity, so this waits until a different dialog has
        // been shown, then checks that it is visible.
        TestAccounts.waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
