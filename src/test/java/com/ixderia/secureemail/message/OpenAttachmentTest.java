/*
 * Robolectric tests that send mail from Bob's test account to Alice's and check how Alice's
 * message screen handles attachments. The first test covers an encrypted attachment: it is handed
 * to DecryptActivity, a folder is chosen through the file browser's result, and the file is saved
 * there decrypted. The second covers an attachment that is fetched only when tapped, and the third
 * a tap made while storage reading is denied, which still completes once permission is granted.
 * setUp gets a FeedServer from Mail.setUpAttachments and tearDown stops it, so each test starts
 * with its own server.
 */
package com.ixderia.secureemail.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.DecryptActivity;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.standin.FeedServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenAttachmentTest {
    /**
     * Held only so tearDown can stop the server that setUp started.
     */
    private FeedServer mWeb;

    @Before
    public void setUp() throws Exception {
        mWeb = Mail.setUpAttachments();
    }

    @After
    public void tearDown() {
        mWeb.stop();
    }

    @Test
    public void encryptedAttachmentIsDownloadedAndSavedDecryptedInTheChosenFolder() throws Exception {
        Account alice = TestAccounts.create("alice@127.0.0.1", "Secret-pass1");
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass2");
        KeyPairInformation aliceKey = Mail.key(alice, "alice phrase");
        KeyPairInformation bobKey = Mail.key(bob, "bob phrase");
        // Only Alice's key id is a recipient, so the body and the attachment below can be read
        // only with Alice's key, and both are signed with Bob's key and passphrase.
        long[] to = {aliceKey.getKeyID()};
        // Encrypted as the app sends it: the body and each attachment file.
        String html = KeyManager.encryptBodyToHtml("See the notes", bobKey.getKeyID(), "bob phrase", to);
        // The attachment is later opened under this encrypted file's own name, while the decrypted
        // output is expected under the plain name given here, notes.txt.
        File notes = KeyManager.encryptAndSignToFile(new FileInputStream(Mail.file("notes.txt", "Budget: 42")),
                "notes.txt", bobKey.getKeyID(), "bob phrase", to);
        Mail.send(bob, alice, "Notes", html, false, notes);

        SEMessageDetails details = Mail.receive(alice);
        Mail.enterPassphrase(details, "alice phrase");
        // Waiting for the decrypted body shows the passphrase was accepted before the attachment
        // is tapped.
        TestAccounts.waitFor(() -> ReadMessageTest.body(details).contains("See the notes"));
        Mail.openAttachment(details, notes.getName());
        // Opening an encrypted attachment must start DecryptActivity; the started intent's
        // component is checked instead of letting any viewer open it.
        Intent open = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), open.getComponent().getClassName());

        // Built from that very intent, so DecryptActivity receives whatever extras the message
        // screen put in it.
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, open).setup().get();
        decrypt.findViewById(R.id.decrypt_file_browse).performClick();
        File folder = Files.createTempDirectory("chosen").toFile();
        // Answers the folder picker that the browse button started, returning RESULT_OK with the
        // fresh temp directory under the dir_path extra, as the picker itself would.
        Shadows.shadowOf(decrypt).receiveResult(Shadows.shadowOf(decrypt).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.ixderia.filebrowser.dir_path", folder.getPath()));
        decrypt.findViewById(R.id.decrypt).performClick();
        // Decrypting the file asks for Alice's passphrase again, this time on the decrypt screen.
        Mail.enterPassphrase(decrypt, "alice phrase");
        File saved = new File(folder, "notes.txt");
        // Both conditions are needed: the file existing alone does not show that the decrypt
        // screen has gone back to showing its buttons.
        TestAccounts.waitFor(() -> saved.exists()
                && decrypt.findViewById(R.id.decrypt_buttons_layout).isShown());
        assertEquals("Budget: 42", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    private static Account aliceWithoutAutomaticDownload() {
        Account alice = TestAccounts.create("alice@127.0.0.1", "Secret-pass1");
        // The setting is saved to preferences before the message is received, so the message
        // screen reads it with automatic download off.
        alice.setDownloadAttachmentsAutomatically(false);
        alice.save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));
        return alice;
    }

    @Test
    public void withAutomaticDownloadOffOnlyTheTappedAttachmentIsFetched() throws Exception {
        Account alice = aliceWithoutAutomaticDownload();
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass2");
        Mail.send(bob, alice, "Notes", "See the notes", false,
                Mail.file("budget.txt", "Budget: 42"), Mail.file("plan.txt", "Step one"));

        SEMessageDetails details = Mail.receive(alice);
        Mail.openAttachment(details, "plan.txt");
        // Only plan.txt was tapped, so budget.txt must not appear in the account's attachment
        // folder.
        assertFalse(new File(alice.getAttachmentFolder(), "budget.txt").exists());
    }

    @Test
    public void attachmentTappedBeforeStorageIsAllowedIsDownloadedOnceAllowed() throws Exception {
        Account alice = aliceWithoutAutomaticDownload();
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass2");
        Mail.send(bob, alice, "Notes", "See the notes", false, Mail.file("notes.txt", "Budget: 42"));
        // Denied before the message opens, so the tap below runs into the missing permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        SEMessageDetails details = Mail.receive(alice);
        LinearLayout attachments = details.findViewById(R.id.attachments);
        // Attachment rows are added after the screen opens; waiting for the single row avoids
        // clicking an empty list.
        TestAccounts.waitFor(() -> attachments.getChildCount() == 1);
        attachments.getChildAt(0).findViewById(R.id.attachment_open).performClick();
        // Granting in the shadow alone does not reach the screen; onRequestPermissionsResult is
        // then called by hand with request code 19 and a granted result, as the system would after
        // its dialog.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        details.onRequestPermissionsResult(19, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The test passes once Mail.waitForAttachment returns for notes.txt, showing the delayed
        // tap still led to the download.
        Mail.waitForAttachment(details, "notes.txt");
    }
}
