/*
 * Tests the screen that manages other people's public keys, opened for one account. Before each
 * test two keys are set up: one fetched from a local key directory server and one imported from a
 * file by KeyImportTask. The screen has tabs for imported, cached and all keys, and their lists
 * are read row by row through the adapters. The first test sets one key to full trust and deletes
 * the other from its details screen, checking sorting and the search filter along the way. The
 * second test has the directory serve a new key for the cached address and checks that a sync
 * swaps it in.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.KeySelectionDetailsActivity;
import com.ixderia.secureemail.activity.ManageSeparatedPublicKeys;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyImportTask;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.TrustLevels;
import com.ixderia.standin.FeedServer;
import com.ixderia.standin.KeyDirectoryServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicKeysTest {
    /**
     * Email of the key fetched from the directory; the second test looks the key up by it again
     * after the sync.
     */
    private static final String CAROL = "carol@127.0.0.1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Both servers start in setUp and stop in tearDown; the second test replaces mDirectory, and
     * tearDown stops whichever instance is current.
     */
    private KeyDirectoryServer mDirectory;
    private FeedServer mWeb;
    private Account mBob;
    /**
     * Key pair information of the two keys, as returned by the directory fetch (mCarol) and the
     * file import (mDave).
     */
    private KeyPairInformation mCarol;
    private KeyPairInformation mDave;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        mBob = TestAccounts.create("bob@127.0.0.1", "Secret-pass1");
        // Started before the fetch below, so the app counts itself online while it runs.
        mWeb = Keys.online();
        // Carol's key came from the key directory (cached), Dave's from a file (imported).
        mDirectory = Keys.directory(Keys.publicKey("Carol <" + CAROL + ">"));
        // Keys.publicKey exports the key and then deletes it from the keystore, so the fetch can
        // only get it back through the directory.
        mCarol = KeyManager.fetchAndImportKey(CAROL);
        File file = File.createTempFile("dave", ".asc");
        // Dave's key is likewise exported and removed, so only the file import brings it back.
        Files.write(file.toPath(), Keys.publicKey("Dave <dave@127.0.0.1>").getBytes(StandardCharsets.US_ASCII));
        // A one-element array holds the listener's result because the anonymous class can capture
        // only effectively final locals; it stays null until the import reports.
        KeyPairInformation[][] imported = new KeyPairInformation[1][];
        new KeyImportTask(new KeyImportTask.KeyImportListener() {
            @Override
            public void onKeyImported(KeyPairInformation[] keyPairs) {
                imported[0] = keyPairs;
            }

            @Override
            public void onKeyImportError() {
            }
        }).execute(file.getPath());
        TestAccounts.waitFor(() -> imported[0] != null);
        // Only the first imported pair is kept, since the file holds one key.
        mDave = imported[0][0];
    }

    @After
    public void tearDown() {
        mDirectory.stop();
        mWeb.stop();
    }

    private ActivityController<ManageSeparatedPublicKeys> manage() {
        // The screen is opened for bob's account by passing its UUID under the ACCOUNT_UUID extra.
        Intent intent = new Intent(mApp, ManageSeparatedPublicKeys.class)
                .putExtra(ExtraKey.ACCOUNT_UUID.name(), mBob.getUuid());
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so the lists are filled before the test reads them.
        return Robolectric.buildActivity(ManageSeparatedPublicKeys.class, intent).setup().visible();
    }

    private static List<String> shown(ManageSeparatedPublicKeys screen, int list) {
        ListView view = screen.findViewById(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Builds each row from the adapter rather than reading laid-out children, so all rows
            // are counted; the text collected is each row's title.
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private KeySelectionDetailsActivity open(ManageSeparatedPublicKeys screen, int position) {
        ListView all = screen.findViewById(R.id.all);
        // Clicking a row of the all list starts the details screen, whose recorded intent is built
        // into a running activity.
        all.getAdapter().getView(position, null, all).performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(KeySelectionDetailsActivity.class, intent).setup().visible().get();
    }

    @Test
    public void tabsListSortSearchTrustAndDeleteOthersKeys() throws Exception {
        ActivityController<ManageSeparatedPublicKeys> controller = manage();
        ManageSeparatedPublicKeys screen = controller.get();
        TabHost tabs = screen.findViewById(R.id.keys_tab_host);
        // The first tab lists imported keys, the second cached keys and the third all keys.
        assertEquals(Arrays.asList("Dave"), shown(screen, R.id.imported));
        tabs.setCurrentTab(1);
        assertEquals(Arrays.asList("Carol"), shown(screen, R.id.cached));
        tabs.setCurrentTab(2);
        assertEquals(Arrays.asList("Carol", "Dave"), shown(screen, R.id.all));

        // Carol's key is trusted on its details screen.
        KeySelectionDetailsActivity carol = open(screen, 0);
        Spinner trust = carol.findViewById(R.id.trust_spinner);
        assertEquals(View.VISIBLE, trust.getVisibility());
        // Index 1 of the trust spinner stores full trust, as the wait below shows by polling the
        // keystore until the change is saved.
        trust.setSelection(1);
        TestAccounts.waitFor(() -> KeyManager.getKey(mCarol.getKeyID()).getTrust() == TrustLevels.TRUST_FULL);
        // Pausing and resuming the screen makes it reload its lists, so the new trust level is in
        // place before sorting.
        controller.pause().resume();

        Shadows.shadowOf(screen).clickMenuItem(R.id.set_sort_trust);
        // Sorting by trust puts Dave, whose trust was not raised, before Carol's fully trusted
        // key.
        assertEquals(Arrays.asList("Dave", "Carol"), shown(screen, R.id.all));
        Shadows.shadowOf(screen).clickMenuItem(R.id.set_sort_name);
        assertEquals(Arrays.asList("Carol", "Dave"), shown(screen, R.id.all));

        SearchView search = (SearchView) Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.search).getActionView();
        // With submit set to false, the query filters the list as typing would; the lowercase
        // prefix "dav" matches only Dave's entry.
        search.setQuery("dav", false);
        assertEquals(Arrays.asList("Dave"), shown(screen, R.id.all));
        search.setQuery("nobody", false);
        // With no match, the message view is shown and its text names the query.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_view).getVisibility());
        assertEquals("No keys found for nobody", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        // Clearing the query brings both keys back in name order, so position 1 below is Dave.
        search.setQuery("", false);

        KeySelectionDetailsActivity dave = open(screen, 1);
        dave.findViewById(R.id.pgp_delete_keys_button).performClick();
        // Confirming the DELETE_KEY dialog removes the key from the keystore, as the next
        // assertion checks.
        Keys.confirm(dave, DialogType.DELETE_KEY.name());
        assertNull(KeyManager.getKey(mDave.getKeyID()));
        // The screen reloads on resume, so the deleted key leaves the all list.
        controller.pause().resume();
        assertEquals(Arrays.asList("Carol"), shown(screen, R.id.all));
    }

    @Test
    public void syncKeysReplacesACachedKeyTheDirectoryHasRenewed() throws Exception {
        // The first directory is stopped before a new one starts on the same fixed port.
        mDirectory.stop();
        // A fresh pair for the same user id, with a key id different from the cached key's.
        String renewed = Keys.publicKey("Carol <" + CAROL + ">");
        mDirectory = Keys.directory(renewed);
        ManageSeparatedPublicKeys screen = manage().get();
        ((TabHost) screen.findViewById(R.id.keys_tab_host)).setCurrentTab(1);
        // The sync runs in the background, so the test waits for its success toast before checking
        // the result.
        Shadows.shadowOf(screen).clickMenuItem(R.id.sync_keys);
        TestAccounts.waitFor(() -> mApp.getString(R.string.keyimport_success).equals(ShadowToast.getTextOfLatestToast()));

        // The previously cached key id is gone from the keystore.
        assertNull(KeyManager.getKey(mCarol.getKeyID()));
        ListView cached = screen.findViewById(R.id.cached);
        assertEquals(1, cached.getAdapter().getCount());
        // The single cached row's item id equals the key id now stored for that email, which is
        // the renewed key.
        assertEquals(KeyManager.getKeysForEmail(CAROL).get(0).getKeyID(), cached.getAdapter().getItemId(0));
    }
}
