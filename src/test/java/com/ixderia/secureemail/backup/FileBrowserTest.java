/*
 * Covers the file browser and gives other tests helpers to drive it. open builds the browser from
 * the start its host recorded. tap clicks list rows by their text. pick presses OK and returns the
 * result. reply passes that result back to the host. The test runs the three launch modes: a file
 * picker started from a fragment, a folder picker with a start path, and a file creator with a
 * suggested name. It also checks that each refuses OK when nothing valid is chosen.
 */
package com.ixderia.secureemail.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.filebrowser.FileBrowserActivity;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.util.FileBrowserLauncher;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /** Opens the browser the launcher started from the host, as Android would. */
    static FileBrowserActivity open(Activity host) {
        // Only starts made for a result are taken, so a plain startActivity from the host is not
        // picked up.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
    }

    /** Hands the browser's result back to the activity that started it. */
    static void reply(Activity host, FileBrowserActivity browser) {
        // The browser's own start intent is the request, so the host can match the result against
        // its request code.
        Shadows.shadowOf(host).receiveResult(browser.getIntent(), Shadows.shadowOf(browser).getResultCode(),
                Shadows.shadowOf(browser).getResultIntent());
    }

    /** Taps the row of that name: a folder opens, a file is selected. */
    static void tap(FileBrowserActivity browser, String name) {
        ListView list = browser.findViewById(R.id.fileListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match on their text; every matching row is clicked, and a name with no match
            // does nothing.
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Taps the row of that name (if any), then OK; returns what goes back to the caller. */
    static Intent pick(FileBrowserActivity browser, String name) {
        if (name != null) {
            tap(browser, name);
        }
        // OK is a menu item in the browser, so it is clicked through the shadow rather than a
        // view.
        Shadows.shadowOf(browser).clickMenuItem(R.id.ok);
        // Null when OK was refused, since no result was set.
        return Shadows.shadowOf(browser).getResultIntent();
    }

    @Test
    public void selectsFileFolderAndNewFile() throws Exception {
        // A name unique per run, under the browser's external directory.
        File root = new File(TempPaths.Paths.externalDir, "browse-" + System.nanoTime());
        File backups = new File(root, "backups");
        backups.mkdirs();
        new File(backups, "keys.zip").createNewFile();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it can start the browser straight away.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "picker").commitNow();

        FileBrowserLauncher.launchPicker(fragment, 2);
        // The fragment's start is recorded on its host activity, so the browser is opened from
        // host.
        FileBrowserActivity browser = open(host);
        tap(browser, root.getName());
        tap(browser, "backups");
        // OK with only a folder open is refused: no result, and a toast asks for a file.
        assertNull(pick(browser, null));
        assertEquals(browser.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(backups, "keys.zip").getAbsolutePath(),
                pick(browser, "keys.zip").getStringExtra("com.ixderia.filebrowser.file_path"));

        // A folder picker opened at root, whose result carries the folder in dir_path instead of
        // file_path.
        FileBrowserLauncher.launchPicker(host, 3, root.getAbsolutePath());
        assertEquals(backups.getAbsolutePath(),
                pick(open(host), "backups").getStringExtra("com.ixderia.filebrowser.dir_path"));

        FileBrowserLauncher.launchFileCreator(host, new File(backups, "settings.gpg4o_backup"), 4);
        browser = open(host);
        EditText name = browser.findViewById(R.id.file_name);
        // The creator fills the name field from the suggested file.
        assertEquals("settings.gpg4o_backup", name.getText().toString());
        name.setText("");
        assertNull(pick(browser, null));
        // An empty name is refused with its own toast.
        assertEquals(browser.getString(R.string.please_add_file_name), ShadowToast.getTextOfLatestToast());
        name.setText("mine.asc");
        // The new file's path joins the folder shown with the typed name.
        assertEquals(new File(backups, "mine.asc").getAbsolutePath(),
                pick(browser, null).getStringExtra("com.ixderia.filebrowser.file_path"));
        assertTrue(browser.isFinishing());
    }
}
