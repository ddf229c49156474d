/*
 * Sends one message from one account to another through the mail store, carrying an exported
 * public key file and a vCard. It then opens the message on the recipient's side and checks both
 * attachments. The key is imported only after its import dialog is confirmed, and the vCard opens
 * the contact editor filled from the card.
 */
package com.ixderia.secureemail.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SECreateContact;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.fragment.dialog.ImportAttachmentKeyDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.standin.FeedServer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImportAttachmentTest {
    private FeedServer mWeb;

    @Before
    public void setUp() throws Exception {
        // Sets up a fresh mail store, the web host and storage read permission; tearDown must stop
        // the returned web host.
        mWeb = Mail.setUpAttachments();
    }

    @After
    public void tearDown() {
        mWeb.stop();
    }

    @Test
    public void attachedKeyIsImportedAndAttachedVCardOpensInTheContactEditor() throws Exception {
        Account alice = TestAccounts.create("alice@127.0.0.1", "Secret-pass1");
        Account bob = TestAccounts.create("bob@127.0.0.1", "Secret-pass2");
        // The sender's key is exported into the attachment and then deleted, so only importing the
        // attachment can put it back in the keystore.
        long bobKey = Mail.key(bob, "bob phrase").getKeyID();
        File key = Mail.file("bob.asc", KeyManager.exportPublicKey2(bobKey));
        KeyManager.deleteKey(bobKey);
        File card = Mail.file("carol.vcf", "BEGIN:VCARD\nVERSION:3.0\nN:Smith;Carol\nEMAIL:carol@mail.test\nEND:VCARD\n");
        // Sent without a read receipt, with both files attached to one message.
        Mail.send(bob, alice, "Contacts", "<p>My key and Carol</p>", false, key, card);

        SEMessageDetails details = Mail.receive(alice);
        Mail.openAttachment(details, "bob.asc");
        // Opening the key attachment alone does not import it; the import dialog still has to be
        // confirmed.
        assertNull(KeyManager.getKey(bobKey));
        Mail.press(details, ImportAttachmentKeyDialog.class.getSimpleName(), AlertDialog.BUTTON_POSITIVE);
        TestAccounts.waitFor(() -> KeyManager.getKey(bobKey) != null);
        // The test also waits for the toast, which may appear after the key is already stored.
        TestAccounts.waitFor(() -> details.getString(R.string.public_key_imported).equals(ShadowToast.getTextOfLatestToast()));

        Mail.openAttachment(details, "carol.vcf");
        // Opening the card starts the contact editor, and the editor's name field shows the given
        // name from the card.
        Intent edit = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(SECreateContact.class.getName(), edit.getComponent().getClassName());
        SECreateContact editor = Robolectric.buildActivity(SECreateContact.class, edit).setup().get();
        assertEquals("Carol", ((EditText) editor.findViewById(R.id.name_field)).getText().toString());
    }
}
