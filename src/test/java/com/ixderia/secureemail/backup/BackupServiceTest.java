/*
 * Binds the backup service by its component name, as another app would, and checks its interface.
 * The service must write a zip of account settings and key files to the given path and report
 * status. It must also fail with a message when the path cannot be written. The mail store, the
 * key store, an account and its key pair are set up before binding, and the interface is used only
 * after the connection has arrived.
 */
package com.ixderia.secureemail.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixderia.backup.IBackupService;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.ExportKeysAndSettingsService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /**
     * Set only by onServiceConnected, on the main looper.
     */
    private IBackupService backupService;

    @Test
    public void boundBackupWritesZipAndReportsStatus() throws Exception {
        TestAccounts.freshMailStore();
        BackupFixtures.noKeys();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        long keyId = BackupFixtures.key(alice.getPgpUserId(), "Key-pass1");
        TestAccounts.bindable(ExportKeysAndSettingsService.class);
        Context backupApp = RuntimeEnvironment.getApplication();
        // An explicit component with the app's package is used, so the service is reached the way
        // an outside backup app would reach it.
        backupApp.bindService(new Intent().setComponent(new ComponentName("com.ixderia.secureemail",
                ExportKeysAndSettingsService.class.getName())), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                backupService = IBackupService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection arrives through the main looper, which await keeps idling until the field
        // is set.
        BackupFixtures.await("the connection", () -> backupService != null);

        File cloud = Files.createTempDirectory("cloud").toFile();
        File zip = new File(cloud, "secure-email.zip");
        // A return of 0 means the backup succeeded.
        assertEquals(0, backupService.backup(zip.getAbsolutePath()));
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            Collections.list(file.entries()).forEach(entry -> entries.add(entry.getName()));
        }
        String hex = KeyManager.getKey(keyId).getKeyIDHex();
        // The zip holds a top-level android.ams, one per account under the account's address, and
        // the private and public key files, each named with the key's hex id.
        assertTrue(entries.toString(), entries.containsAll(List.of("android.ams", "alice@mail.test/android.ams",
                "alice@mail.test/private_" + hex + ".asc", "alice@mail.test/public_" + hex + ".asc")));
        // The info message is a JSON array, with the account's username first and then the
        // public-key count.
        JSONArray info = new JSONArray(backupService.getInfoMessage());
        assertEquals(alice.getUsername(), info.getString(0));
        // The account's own key pair does not count here, so the count reads 0.
        assertEquals("0 public keys", info.getString(1));

        // An ordinary file stands where a folder should be, so the zip cannot be created under it.
        File notAFolder = new File(cloud, "file");
        notAFolder.createNewFile();
        // That failure returns 1 and leaves an error message behind.
        assertEquals(1, backupService.backup(new File(notAFolder, "secure-email.zip").getAbsolutePath()));
        assertNotNull(backupService.getErrorMessage());
    }
}
