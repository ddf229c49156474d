/*
 * Covers two draft flows against the local mail server, with Alice's account set up before each
 * test. In the first, a send fails because the store path is pointed at a plain file. The composer
 * then reopens with the message and a dialog, whose save choice stores a draft that the drafts
 * list can reopen. In the second, a saved draft is reopened with one recipient fewer and saved
 * again. Exactly one draft must remain, now holding only the remaining recipient. Draft contents
 * load asynchronously into a reopened composer, so both tests poll until the subject is filled
 * before reading fields.
 */
package com.ixderia.secureemail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.fragment.dialog.SendingFailedDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.secureemail.service.SendMessageService;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraftsAndFailedSendTest {
    private Steps mSteps;
    private Account mAlice;

    @Before
    public void setUp() throws Exception {
        mSteps = new Steps();
        mAlice = Steps.alice();
    }

    @After
    public void tearDown() {
        mSteps.stop();
    }

    private static String text(SEMessageComposeHTML composer, int id) {
        return ((TextView) composer.findViewById(id)).getText().toString();
    }

    @Test
    public void failedSendOffersSaveAndTheSavedDraftResumes() throws Exception {
        SEMessageComposeHTML composer = Steps.composeFromList();
        ((EditText) composer.findViewById(R.id.to)).setText("bob@mail.test");
        ((EditText) composer.findViewById(R.id.subject)).setText("Plan");
        ((EditText) composer.findViewById(R.id.plain_editor)).setText("First draft");
        // The mail server fails: its store cannot be written.
        String store = System.getProperty("exchange.store.dir");
        System.setProperty("exchange.store.dir", File.createTempFile("broken", ".store").getPath());
        Shadows.shadowOf(composer).clickMenuItem(R.id.send);
        Steps.runStarted(SendMessageService.class);
        System.setProperty("exchange.store.dir", store);

        // The composer comes back with the message and asks what to do.
        Intent reopened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SEMessageComposeHTML failed = Robolectric.buildActivity(SEMessageComposeHTML.class, reopened).setup().get();
        Steps.idle();
        assertEquals("Plan", text(failed, R.id.subject));
        assertTrue(text(failed, R.id.to).contains("bob@mail.test"));
        AlertDialog choice = (AlertDialog) ((SendingFailedDialog) failed.getSupportFragmentManager()
                .findFragmentByTag(SendingFailedDialog.class.getSimpleName())).getDialog();
        // Positive resends and negative discards; the neutral button clicked below saves the
        // message as a draft, and the composer finishes.
        assertEquals(failed.getString(R.string.dialog_sending_failed_resend),
                choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(failed.getString(R.string.dialog_sending_failed_discard),
                choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Steps.runStarted(SaveMessageService.class);
        assertTrue(failed.isFinishing());

        List<Message> drafts = Steps.folder(mAlice.getUrl(), "alice@mail.test", "Alice-pass1", StandardFolder.DRAFTS);
        assertEquals(1, drafts.size());
        assertEquals("Plan", drafts.get(0).getSubject());

        // The drafts list opens it in the composer again.
        SEMessageComposeHTML.openDraft(failed, mAlice, drafts.get(0).getItemId().getId());
        SEMessageComposeHTML resumed = Robolectric.buildActivity(SEMessageComposeHTML.class,
                Shadows.shadowOf(failed).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(() -> !text(resumed, R.id.subject).isEmpty());
        assertEquals("Plan", text(resumed, R.id.subject));
        assertTrue(text(resumed, R.id.to).contains("bob@mail.test"));
        assertTrue(text(resumed, R.id.plain_editor).startsWith("First draft"));
    }

    @Test
    public void recipientRemovedFromADraftLeavesTheSavedDraft() throws Exception {
        SEMessageComposeHTML composer = Steps.composeFromList();
        ((EditText) composer.findViewById(R.id.to)).setText("bob@mail.test, carol@mail.test");
        ((EditText) composer.findViewById(R.id.subject)).setText("Plan");
        // Saving is triggered directly through onSaveDraftSelected, and the draft service must
        // then be run for the save to happen.
        composer.onSaveDraftSelected();
        Steps.runStarted(SaveMessageService.class);
        List<Message> drafts = Steps.folder(mAlice.getUrl(), "alice@mail.test", "Alice-pass1", StandardFolder.DRAFTS);
        assertEquals(2, drafts.get(0).getToRecipients().size());

        SEMessageComposeHTML.openDraft(composer, mAlice, drafts.get(0).getItemId().getId());
        SEMessageComposeHTML resumed = Robolectric.buildActivity(SEMessageComposeHTML.class,
                Shadows.shadowOf(composer).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(() -> !text(resumed, R.id.subject).isEmpty());
        ((EditText) resumed.findViewById(R.id.to)).setText("bob@mail.test");
        resumed.onSaveDraftSelected();
        Steps.runStarted(SaveMessageService.class);
        drafts = Steps.folder(mAlice.getUrl(), "alice@mail.test", "Alice-pass1", StandardFolder.DRAFTS);
        // There is still only one draft, so the second save replaced the first rather than adding
        // a copy, and it now has just Bob as recipient.
        assertEquals(1, drafts.size());
        assertEquals(1, drafts.get(0).getToRecipients().size());
        assertEquals("bob@mail.test", drafts.get(0).getToRecipients().get(0).getEmailAddress());
    }
}
