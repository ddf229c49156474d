/*
 * Runs a full backup round trip under Robolectric: one account with a PGP key is exported to a
 * backup file, removed through the delete-account broadcast, and restored through the restore
 * screen. The test walks the screen's steps in order: file choice, account passwords, key
 * passphrases and the result list. Before it touches the views of each step, it waits for that
 * step's fragment to appear in the frame. The field mRestore holds the current activity and is
 * reassigned after the configuration change, because awaitStep, password, passphrase and results
 * all read views from it. At the account step and the key step, a wrong value is entered first, so
 * each refusal is checked before the right value completes the step.
 */
package com.ixderia.secureemail.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.RestoreAccountsActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.filebrowser.FileBrowserActivity;
import com.ixderia.secureemail.fragment.restore.AccountListFragment;
import com.ixderia.secureemail.fragment.restore.RestoreKeysFragment;
import com.ixderia.secureemail.fragment.restore.ResultFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.settings.ExportFormat;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.service.ExportKeysAndSettingsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreAccountsTest {

    private RestoreAccountsActivity mRestore;

    @Test
    public void exportedBackupRestoresAccountKeyAndSettingsOnFreshApp() throws Exception {
        // Starting from an empty mail store with no keys means the account and key made here are
        // the only ones, so getAccounts()[0] at the end can only be the restored account.
        TestAccounts.freshMailStore();
        BackupFixtures.noKeys();
        Application app = RuntimeEnvironment.getApplication();
        // The backup is written under the external directory, so the restore flow needs read
        // access to it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        long keyId = BackupFixtures.key(alice.getPgpUserId(), "Key-pass1");
        // The nanoTime suffix gives each run a fresh folder, so when the browser later taps this
        // folder it holds just the one backup file.
        File folder = new File(TempPaths.Paths.externalDir, "restore-" + System.nanoTime());
        folder.mkdirs();
        File backup = new File(folder, "settings.gpg4o_backup");
        // exportAll is followed by running the service directly through startCommand, because
        // Robolectric does not run started services by itself. The export counts as finished as
        // soon as any toast appears.
        ExportKeysAndSettingsService.exportAll(app, alice.getUuid(), ExportFormat.BINARY_ALL_ZIP, backup.getPath());
        Robolectric.buildService(ExportKeysAndSettingsService.class,
                BackupFixtures.startedService(ExportKeysAndSettingsService.class)).create().startCommand(0, 1);
        BackupFixtures.await("the export", () -> ShadowToast.getTextOfLatestToast() != null);

        // The account is removed as the system account settings do it: the app is left without
        // accounts and keys; the mailbox stays on the server.
        app.sendBroadcast(new Intent(AppEvent.SECUREEMAIL_DELETE_ACCOUNT.name()).setPackage(app.getPackageName())
                .putExtra(ExtraKey.ACCOUNT_UUID.name(), alice.getUuid()));
        // The delete broadcast is handled asynchronously, so the test polls until the account list
        // is empty before checking that the key went with it.
        BackupFixtures.await("the removal", () -> Preferences.getPreferences(app).getAccounts().length == 0);
        assertNull(KeyManager.getKey(keyId));

        // importAllFromFile starts the restore screen for a result from this host activity. The
        // intent it started is read back from the host's shadow and used to build the real screen,
        // so the screen receives the same extras.
        Activity keyManagement = Robolectric.buildActivity(Activity.class).setup().get();
        RestoreAccountsActivity.importAllFromFile(keyManagement, 9);
        ActivityController<RestoreAccountsActivity> restoreScreen = Robolectric.buildActivity(RestoreAccountsActivity.class,
                Shadows.shadowOf(keyManagement).getNextStartedActivityForResult().intent).setup().visible();
        mRestore = restoreScreen.get();
        // Browsing opens the file browser. The FileBrowserTest helpers enter the run's folder,
        // pick the backup and deliver the result back, which fills the path field checked below.
        mRestore.findViewById(R.id.import_keys_file_browse).performClick();
        FileBrowserActivity browser = FileBrowserTest.open(mRestore);
        FileBrowserTest.tap(browser, folder.getName());
        FileBrowserTest.pick(browser, backup.getName());
        FileBrowserTest.reply(mRestore, browser);
        assertEquals(backup.getPath(), ((EditText) mRestore.findViewById(R.id.import_keys_file_input)).getText().toString());
        Shadows.shadowOf(mRestore).clickMenuItem(R.id.ok);

        // Accounts: a wrong password is refused by the mail store, the right one restores.
        awaitStep(AccountListFragment.class);
        password("alice@mail.test").setText("Wrong-pass1");
        Shadows.shadowOf(mRestore).clickMenuItem(R.id.ok);
        // password() returns null when no visible row matches, so the lookup is null-checked
        // before getError is read. The refusal comes back only after the mail store has checked
        // the password.
        BackupFixtures.await("the refusal", () -> password("alice@mail.test") != null
                && password("alice@mail.test").getError() != null);
        password("alice@mail.test").setText("Secret-pass1");
        Shadows.shadowOf(mRestore).clickMenuItem(R.id.ok);

        // Keys: a wrong passphrase is reported for its key, the right one imports it.
        awaitStep(RestoreKeysFragment.class);
        TextView keyLabel = mRestore.findViewById(R.id.key_id);
        // The key id is shown as 16 zero-padded uppercase hex digits; for example, id 0x1A is
        // formatted as 000000000000001A.
        assertTrue(keyLabel.getText().toString().contains(String.format("%016X", keyId)));
        // The same word fills both master-password fields, so only the key passphrase differs
        // between this attempt and the next one.
        passphrase("Wrong-pass", "word");
        assertEquals(mRestore.getString(R.string.pass_phrases_do_not_match), ShadowToast.getTextOfLatestToast());
        // the device turns: the same key is asked for again
        Configuration landscape = new Configuration(mRestore.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        restoreScreen.configurationChange(landscape);
        mRestore = restoreScreen.get();
        awaitStep(RestoreKeysFragment.class);
        // Idling the main looper lets the recreated fragment fill its views before the key label
        // is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((TextView) mRestore.findViewById(R.id.key_id)).getText().toString().contains(String.format("%016X", keyId)));
        passphrase("Key-pass1", "word");

        awaitStep(ResultFragment.class);
        // results() joins each row's name and result text. The account row has no result view, so
        // it appears as the bare address, while the key row reads as "<hex id> Imported".
        assertEquals(List.of("alice@mail.test", String.format("%016X", keyId) + " Imported", "Settings Imported",
                        mRestore.getString(R.string.app_settings), "Settings Imported"), results());
        Shadows.shadowOf(mRestore).clickMenuItem(R.id.ok);
        // The final OK finishes the screen with RESULT_OK. The account is back and the key again
        // holds its private part.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(mRestore).getResultCode());
        Account restored = Preferences.getPreferences(app).getAccounts()[0];
        assertEquals("alice@mail.test", restored.getEmail());
        assertTrue(KeyManager.getKey(keyId).hasPrivateKey());
    }

    /**
     * Each restore step is a fragment placed in R.id.frame. The test polls until the fragment
     * there is an instance of the given class and uses its simple name to label the wait.
     */
    private void awaitStep(Class<? extends Fragment> step) throws Exception {
        BackupFixtures.await(step.getSimpleName(), () -> step.isInstance(
                mRestore.getSupportFragmentManager().findFragmentById(R.id.frame)));
    }

    /** The password field of the account's row on the account step, or null. */
    private EditText password(String account) {
        // Only rows the RecyclerView currently has as children are searched, so a row that is not
        // laid out is not found. A missing list also gives null.
        RecyclerView list = mRestore.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (account.equals(((TextView) row.findViewById(R.id.account_name)).getText().toString())) {
                return row.findViewById(R.id.password);
            }
        }
        return null;
    }

    /**
     * Fills the key passphrase and both master-password fields, then clicks OK. Idling afterwards
     * lets the resulting toast or step change take effect before the caller asserts.
     */
    private void passphrase(String passphrase, String keyWord) {
        ((EditText) mRestore.findViewById(R.id.passphrase_passphrase)).setText(passphrase);
        ((EditText) mRestore.findViewById(R.id.passphrase_masterpassword)).setText(keyWord);
        ((EditText) mRestore.findViewById(R.id.passphrase_masterpassword_again)).setText(keyWord);
        mRestore.findViewById(R.id.passphrase_ok).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<String> results() {
        ListView list = mRestore.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through getView with no recycled view, so every adapter entry is
            // read, including entries the list has not laid out. A row without an R.id.result view
            // contributes only its name.
            View row = adapter.getView(i, null, list);
            TextView result = row.findViewById(R.id.result);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            rows.add(result == null ? name : name + " " + result.getText());
        }
        return rows;
    }
}
