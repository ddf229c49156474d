/*
 * Checks that intents sent by other apps reach the HTML composer and fill it in. Each intent is
 * first resolved through the package manager, so the composer's manifest intent filters must match
 * it, and only then is the activity built. Three entry points are checked: a multi-file share, a
 * mailto link and the custom mail-to action carrying a contact's address and display name. Setup
 * starts with a fresh mail store holding one account, and teardown clears the spinner system
 * property so it does not carry into other tests.
 */
package com.ixderia.secureemail.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ComposeFromOtherAppTest {

    @Before
    public void setUp() {
        Steps.realSpinners();
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Alice-pass1");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Another app's startActivity: Android picks the composer by its intent filters. */
    private static SEMessageComposeHTML open(Intent intent) {
        // Resolution must pick the composer. Setting the resolved component then makes the built
        // activity receive exactly this intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SEMessageComposeHTML.class.getName(), target.activityInfo.name);
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        SEMessageComposeHTML composer = Robolectric.buildActivity(SEMessageComposeHTML.class, intent).setup().get();
        Steps.idle();
        return composer;
    }

    private static String text(SEMessageComposeHTML composer, int id) {
        return ((TextView) composer.findViewById(id)).getText().toString();
    }

    @Test
    public void sharedFilesMailtoLinkAndContactActionOpenTheComposerFilledIn() throws Exception {
        File outside = Files.createTempDirectory("shared").toFile();
        File photo = new File(outside, "photo.jpg");
        File notes = new File(outside, "notes.txt");
        // One of the three shared files sits in the app's private files directory, so the composer
        // should attach only the other two.
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.dat");
        for (File file : new File[]{photo, notes, own}) {
            Files.write(file.toPath(), new byte[]{1, 2, 3});
        }
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(photo));
        streams.add(Uri.fromFile(notes));
        streams.add(Uri.fromFile(own));
        SEMessageComposeHTML shared = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putExtra(Intent.EXTRA_TEXT, "Look at these")
                .putExtra(Intent.EXTRA_SUBJECT, "Trip")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@mail.test"})
                .putExtra(Intent.EXTRA_CC, new String[]{"carol@mail.test"})
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        // Recipients from extras show as chip text, each followed by ", ".
        assertEquals("bob@mail.test, ", text(shared, R.id.to));
        assertEquals("carol@mail.test, ", text(shared, R.id.cc));
        // A Cc address makes the composer show the Cc and Bcc area.
        assertEquals(View.VISIBLE, shared.findViewById(R.id.cc_bcc_wrapper).getVisibility());
        assertEquals("Trip", text(shared, R.id.subject));
        assertTrue(text(shared, R.id.plain_editor).startsWith("Look at these"));
        // The app's own files are not attached.
        assertEquals(2, ((LinearLayout) shared.findViewById(R.id.attachments)).getChildCount());

        SEMessageComposeHTML link = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:bob@mail.test?Subject=Lunch%20today&body=At%20noon&cc=carol@mail.test")));
        assertEquals("bob@mail.test, ", text(link, R.id.to));
        assertEquals("carol@mail.test, ", text(link, R.id.cc));
        assertEquals("Lunch today", text(link, R.id.subject));
        assertTrue(text(link, R.id.plain_editor).startsWith("At noon"));

        // The custom action passes the address and display name as separate extras; the composer
        // combines them into "Name <address>" and keeps the plain compose title.
        SEMessageComposeHTML contact = open(new Intent("com.ixderia.secureemail.action.MAIL_TO")
                .putExtra("com.ixderia.bundle.UPN", "bob@mail.test")
                .putExtra("com.ixderia.bundle.DISPLAY_NAME", "Bob Builder"));
        assertEquals("Bob Builder <bob@mail.test>, ", text(contact, R.id.to));
        assertEquals(contact.getString(R.string.compose_title_compose), contact.getTitle().toString());
    }
}
