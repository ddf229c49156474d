/*
 * Exports a key pair through the export screen. The test picks a format, chooses the target path
 * in the file browser and confirms. It then runs the export service from the intent the screen
 * started, since Robolectric only records service starts. It checks the toast and the written
 * files. A first pass writes one armored file that holds both key blocks. A second pass writes
 * separate public and private files into a chosen folder. Each pass must open the browser from the
 * export screen and return its result before OK is pressed.
 */
package com.ixderia.secureemail.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.ExportKeysActivity;
import com.ixderia.secureemail.filebrowser.FileBrowserActivity;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.service.ExportKeysAndSettingsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportKeysTest {

    @Test
    public void exportsKeyInChosenFormatToPathPickedInBrowser() throws Exception {
        TestAccounts.freshMailStore();
        BackupFixtures.noKeys();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        long keyId = BackupFixtures.key(alice.getPgpUserId(), "Key-pass1");
        Application app = RuntimeEnvironment.getApplication();
        // The browser lists external storage, so read access is granted before it opens.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The folder name carries nanoTime, so runs sharing external storage don't see each
        // other's files.
        File folder = new File(TempPaths.Paths.externalDir, "export-" + System.nanoTime());
        folder.mkdirs();

        // A plain activity stands in as the key-details screen, so the start that exportToFile
        // makes can be read from its shadow.
        Activity keyDetails = Robolectric.buildActivity(Activity.class).setup().get();
        ExportKeysActivity.exportToFile(keyDetails, alice.getUuid(), keyId);
        ExportKeysActivity export = Robolectric.buildActivity(ExportKeysActivity.class,
                Shadows.shadowOf(keyDetails).getNextStartedActivity()).setup().get();
        export.findViewById(R.id.radio_asc).performClick();
        export.findViewById(R.id.import_keys_file_browse).performClick();
        FileBrowserActivity browser = FileBrowserTest.open(export);
        FileBrowserTest.tap(browser, folder.getName());
        ((EditText) browser.findViewById(R.id.file_name)).setText("alice.asc");
        // No row is tapped here: the typed name and the folder on screen make the path.
        FileBrowserTest.pick(browser, null);
        // Hands the browser's result back to the export screen, which fills in the path field.
        FileBrowserTest.reply(export, browser);
        File target = new File(folder, "alice.asc");
        assertEquals(target.getAbsolutePath(),
                ((EditText) export.findViewById(R.id.import_keys_file_input)).getText().toString());
        // OK only starts the service and finishes the screen; the export runs in the steps below.
        export.findViewById(R.id.ok_button).performClick();
        assertTrue(export.isFinishing());

        Intent start = BackupFixtures.startedService(ExportKeysAndSettingsService.class);
        // Builds the service from the recorded start intent; startId 1 is the first start.
        Robolectric.buildService(ExportKeysAndSettingsService.class, start).create().startCommand(0, 1);
        String done = app.getString(R.string.keys_were_exported_to) + " " + target.getAbsolutePath();
        BackupFixtures.await("the export", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        // In the single-file format, one file holds both the public and the private block.
        String text = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("BEGIN PGP PUBLIC KEY BLOCK"));
        assertTrue(text.contains("BEGIN PGP PRIVATE KEY BLOCK"));

        // Separate files go inside the folder the browser returns (without a trailing separator).
        ExportKeysActivity.exportToFile(keyDetails, alice.getUuid(), keyId);
        export = Robolectric.buildActivity(ExportKeysActivity.class,
                Shadows.shadowOf(keyDetails).getNextStartedActivity()).setup().get();
        export.findViewById(R.id.radio_asc_separate).performClick();
        export.findViewById(R.id.import_keys_file_browse).performClick();
        browser = FileBrowserTest.open(export);
        FileBrowserTest.tap(browser, folder.getName());
        // With no name and no row chosen, the browser returns the folder it shows.
        FileBrowserTest.pick(browser, null);
        FileBrowserTest.reply(export, browser);
        export.findViewById(R.id.ok_button).performClick();
        start = BackupFixtures.startedService(ExportKeysAndSettingsService.class);
        // The second start of the service, so startId 2.
        Robolectric.buildService(ExportKeysAndSettingsService.class, start).create().startCommand(0, 2);
        // For separate files, the toast names the folder rather than a file.
        String separate = app.getString(R.string.keys_were_exported_to) + " " + folder.getAbsolutePath();
        BackupFixtures.await("the separate export", () -> separate.equals(ShadowToast.getTextOfLatestToast()));
        // The files are named by the account's address, with public_ and private_ prefixes.
        assertTrue(new File(folder, "public_alice@mail.test.asc").isFile());
        assertTrue(new File(folder, "private_alice@mail.test.asc").isFile());
    }
}
