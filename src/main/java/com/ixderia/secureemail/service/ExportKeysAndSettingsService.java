/*
 * Exports OpenPGP keys from the app's key store to a path chosen by the caller, optionally bundled
 * with account and app preference files. Two routes reach the same export methods. Intents built
 * by export and exportAll are queued as ExportRunnable tasks, which pick a method by ExportFormat
 * and report the result through a toast and a notification. A bound client goes through
 * BackupBinder, which calls exportAllAsciiZip directly. Each export method returns 0 on success or
 * 1 on failure, and several of them keep the failure text in mErrorSring for the binder to read.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.ixderia.backup.IBackupService;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.config.KeyDetails;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeystoreFactory;
import com.ixderia.secureemail.pgp.settings.ExportFormat;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.PreferenceFiles;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class ExportKeysAndSettingsService extends SingleThreadedExecutorService {
    /**
     * EXPORT carries a KEY_ID extra and EXPORT_ALL does not; the ExportFormat extra, not the
     * action, decides which export method runs.
     */
    public static final String EXPORT = "com.ixderia.secureemail.action.EXPORT_KEY";
    public static final String EXPORT_ALL = "com.ixderia.secureemail.action.EXPORT_KEYS";
    /**
     * Message of the exception caught by the last failing export that records one;
     * BackupBinder.getErrorMessage returns it.
     */
    String mErrorSring;
    /**
     * Loaded on every start command, or lazily by getAccount when the service is only bound.
     */
    private Account[] mAccounts;
    private IBackupService.Stub mBinder = new BackupBinder(this);
    /**
     * Set by a successful exportAllAsciiZip to a JSON array of matched account usernames followed
     * by a localized line with the unmatched-key count.
     */
    String mInfoString;

    /**
     * Starts the service to export the single key keyID in keyFormat to path; the work itself runs
     * later in an ExportRunnable.
     */
    public static void export(Context context, String accountUuid, ExportFormat keyFormat, String path, long keyID) {
        Intent i = new Intent(context, ExportKeysAndSettingsService.class);
        i.setAction(EXPORT);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.KEY_ID.name(), keyID);
        i.putExtra(ExtraKey.FILE_PATH.name(), path);
        i.putExtra(ExtraKey.KEY_FORMAT.name(), keyFormat);
        context.startService(i);
    }

    public static void exportAll(Context context, String accountUuid, ExportFormat keyFormat, String path) {
        Intent i = new Intent(context, ExportKeysAndSettingsService.class);
        i.setAction(EXPORT_ALL);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.FILE_PATH.name(), path);
        i.putExtra(ExtraKey.KEY_FORMAT.name(), keyFormat);
        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            this.mAccounts = Preferences.getPreferences(this).getAccounts();
            String accountUuid = b.getString(ExtraKey.ACCOUNT_UUID.name());
            ExportFormat keyFormat = (ExportFormat) b.get(ExtraKey.KEY_FORMAT.name());
            String path = b.getString(ExtraKey.FILE_PATH.name());
            if (!(accountUuid == null || keyFormat == null || path == null)) {
                switch (intent.getAction()) {
                    case EXPORT:
                        execute(new ExportRunnable(accountUuid, keyFormat, path, b.getLong(ExtraKey.KEY_ID.name()), startId));
                        break;
                    case EXPORT_ALL:
                        execute(new ExportRunnable(accountUuid, keyFormat, path, startId));
                        break;
                    default:
                        // Unknown actions return the base class result instead of
                        // START_NOT_STICKY.
                        return super.onStartCommand(intent, flags, startId);
                }
            }
        }
        return 2;
    }

    /**
     * Builds one folder per key user ID in a cache temp directory, each holding that ID's exported
     * keys and, when an account's email matches, that account's preference file. It then zips this
     * tree, together with the global preferences, to dest. Keys with no matching account are still
     * exported but are added to skipped. The temp directory is deleted on both success and
     * failure.
     */
    public int exportAllAsciiZip(String dest) {
        File destFile = new File(dest);
        File parent = destFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(getCacheDir(), ".TempExport");
        FileUtil.ensureDirectory(temp.getAbsolutePath());
        try {
            Set<String> accountEmails = new HashSet<>();
            int skipped = 0;
            for (String userId : KeyManager.getAllUserIds()) {
                File keyFolder;
                String email = getEmail(userId);
                // User IDs that reduce to the same email share one folder, and IDs with no text
                // all go to folder "#".
                File folder = new File(temp.getAbsolutePath(), email);
                FileUtil.ensureDirectory(folder.getAbsolutePath());
                int cnt = KeyManager.exportKeysToDirectory(folder.getAbsolutePath(), userId);
                Account account = getAccount(email);
                if (account != null) {
                    PreferenceFiles.saveAccountPreferences(account, folder.getAbsolutePath() + "/android.ams");
                    accountEmails.add(account.getUsername());
                    keyFolder = folder;
                } else {
                    keyFolder = folder;
                    skipped += cnt;
                }
                // A folder is left empty only when no account matched and no key file was written;
                // such folders are removed so the zip does not contain them.
                if (keyFolder.list() != null && keyFolder.list().length == 0) {
                    FileUtil.deleteRecursively(keyFolder);
                }
            }
            PreferenceFiles.savePreferences(temp.getAbsolutePath() + "/android.ams");
            ZipUtils.zipDirectory(temp, destFile);
            // Example: two matched accounts and 3 unmatched keys give a three-element array, the
            // two usernames followed by the n_public_keys text formatted with 3. Duplicate
            // usernames collapse because accountEmails is a set.
            JSONArray array = new JSONArray(accountEmails);
            array.put(SecureEmailApplication.getInstance().getString(R.string.n_public_keys, Integer.valueOf(skipped)));
            this.mInfoString = array.toString();
            return 0;
        } catch (Exception e) {
            AppLogger.logError(e);
            this.mErrorSring = e.getMessage();
            return 1;
        } finally {
            FileUtil.deleteRecursively(temp);
        }
    }

    /**
     * dest is a directory. The key's first user ID is reduced to an email that names
     * public_<email>.asc and private_<email>.asc, and each file is written armored only if the
     * store holds that half, so a public-only key yields one file.
     */
    private int exportAsciiSeparate(String dest, long keyID) {
        try {
            KeyStore ks = KeystoreFactory.getDefault().getKeyStore();
            String userId = ks.getKey(keyID).getUserIDs()[0];
            String email = getEmail(userId);
            String pubKeyFilename = new File(dest, "public_" + email + ".asc").getPath();
            String secKeyFilename = new File(dest, "private_" + email + ".asc").getPath();
            if (ks.containsPublicKey(keyID)) {
                ks.exportPublicKey(pubKeyFilename, keyID, true);
            }
            if (ks.containsPrivateKey(keyID)) {
                ks.exportPrivateKey(secKeyFilename, keyID, true);
            }
            return 0;
        } catch (Exception e) {
            AppLogger.logError(e);
            this.mErrorSring = e.getMessage();
            return 1;
        }
    }

    /**
     * Writes the whole key ring for keyID as a single armored file at filename.
     */
    private int exportAsciiAsc(String filename, long keyID) {
        try {
            KeystoreFactory.getDefault().getKeyStore().exportKeyRing(filename, keyID, true);
            return 0;
        } catch (Exception e) {
            AppLogger.logError(e);
            this.mErrorSring = e.getMessage();
            return 1;
        }
    }

    /**
     * Fills a settings tree in the cache dir with placeholder files, then with unarmored
     * public.key and secret.key from KeyManager.generateKeyPair for keyID. It adds the matching
     * account's preferences as <email>_android.ams, zips the tree to dest and always deletes the
     * tree afterwards. A null key-pair result returns 1.
     */
    private int exportBinaryZip(String dest, long keyID) {
        File zipFile = new File(dest);
        File folder = new File(getCacheDir(), "settings");
        String outputPath = folder.getAbsolutePath() + "/GnuPG";
        FileUtil.ensureDirectory(outputPath);
        try {
            // makeSettingsFolder appends /settings to the cache path, so it fills the same folder
            // that is zipped below; ensureDirectory has already created settings/GnuPG.
            makeSettingsFolder(getCacheDir().getAbsolutePath());
            KeyDetails key = new KeyDetails();
            key.publicKeyFileName = "public.key";
            key.secretKeyFileName = "secret.key";
            key.keyDirectory = outputPath;
            key.armored = false;
            key.keyId = keyID;
            KeyPairInformation info = KeyManager.generateKeyPair(key);
            if (info == null) {
                return 1;
            }
            Account account = getAccount(getEmail(info.getUserIDs()[0]));
            if (account != null) {
                PreferenceFiles.saveAccountPreferences(account, folder.getAbsolutePath() + "/" + account.getEmail() + "_android.ams");
            }
            ZipUtils.zipDirectory(folder, zipFile);
            return 0;
        } catch (Exception e) {
            AppLogger.logError(e);
            this.mErrorSring = e.getMessage();
            return 1;
        } finally {
            FileUtil.deleteRecursively(folder);
        }
    }

    /**
     * Builds the same tree as exportBinaryZip, but generateSettingsKeyPair fills it with no key
     * ID. It also adds one preference file per loaded account and the global preferences as
     * android.ams at the root.
     */
    private int exportBinaryAllZip(String dest) {
        File zipFile = new File(dest);
        File folder = new File(getCacheDir(), "settings");
        String outputPath = folder.getAbsolutePath() + "/GnuPG";
        String outputPreferences = folder.getAbsolutePath() + "/android.ams";
        FileUtil.ensureDirectory(outputPath);
        try {
            makeSettingsFolder(getCacheDir().getAbsolutePath());
            KeyDetails key = new KeyDetails();
            key.publicKeyFileName = "public.key";
            key.secretKeyFileName = "secret.key";
            key.keyDirectory = outputPath;
            key.armored = false;
            KeyManager.generateSettingsKeyPair(key);
            // onStartCommand sets mAccounts before queuing this task, so the accounts are loaded
            // on this path.
            for (Account account : this.mAccounts) {
                PreferenceFiles.saveAccountPreferences(account, folder.getAbsolutePath() + "/" + account.getEmail() + "_android.ams");
            }
            PreferenceFiles.savePreferences(outputPreferences);
            ZipUtils.zipDirectory(folder, zipFile);
            return 0;
        } catch (Exception e) {
            AppLogger.logError(e);
            return 1;
        } finally {
            FileUtil.deleteRecursively(folder);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * Returns the text between the first '<' and the first '>' of a user ID, so "Name <x>" gives
     * "x". An ID without both brackets is returned whole, and a null or empty ID becomes "#" so it
     * can still name a folder or file.
     */
    private String getEmail(String userId) {
        if (StringUtils.isNullOrEmpty(userId)) {
            userId = "#";
        } else if (userId.contains("<") && userId.contains(">")) {
            userId = userId.substring(userId.indexOf("<") + 1, userId.indexOf(">"));
        }
        return userId;
    }

    /**
     * Returns the account whose email equals the given text exactly (case-sensitive) or null.
     * Accounts are loaded first when the service was reached only through binding.
     */
    private Account getAccount(String email) {
        if (this.mAccounts == null) {
            this.mAccounts = Preferences.getPreferences(this).getAccounts();
        }
        for (Account a : this.mAccounts) {
            if (a.getEmail().equals(email)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Creates the fixed files under folderName/settings: empty GnuPG/public.key and
     * GnuPG/secret.key, a license information file, and a [Content_Types].xml that maps the txt,
     * key, lic, xml and config extensions to text/plain. Any failure is rethrown unchecked, and
     * the callers' catch blocks turn it into result 1.
     */
    private void makeSettingsFolder(String folderName) {
        try {
            FileUtil.createFile(folderName + "/settings/GnuPG", "public.key");
            FileUtil.createFile(folderName + "/settings/GnuPG", "secret.key");
            File info = FileUtil.createFile(folderName + "/settings/gpg4o", "LicenseInformation.lic");
            File content = FileUtil.createFile(folderName + "/settings", "[Content_Types].xml");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(info));
            bos.write("-----BEGIN PGP SIGNED MESSAGE-----Hash: SHA1 \nlicenseID:\nlicensedToName:\nexpireDate:\nlicensedToBox:\nnumberOfLicenses:\n-----BEGIN PGP SIGNATURE-----\nVersion: GnuPG v1.4.10 (GNU/Linux)\n\n-----END PGP SIGNATURE-----".getBytes());
            bos.flush();
            bos.close();
            bos = new BufferedOutputStream(new FileOutputStream(content));
            bos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"><Default Extension=\"txt\" ContentType=\"text/plain\"/><Default Extension=\"key\" ContentType=\"text/plain\"/><Default Extension=\"lic\" ContentType=\"text/plain\"/><Default Extension=\"xml\" ContentType=\"text/plain\"/><Default Extension=\"config\" ContentType=\"text/plain\"/></Types>".getBytes());
            bos.flush();
            bos.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One queued export request, holding the path, the format, an optional key ID and the start ID
     * that lets the service stop itself once the request ends.
     */
    private class ExportRunnable implements Runnable {
        private int startId;
        private NotificationController mNotificationController;
        private ExportFormat mKeyFormat;
        private long mKeyId;
        private String mPath;

        ExportRunnable(String accountUuid, ExportFormat keyFormat, String path, long keyId, int startId) {
            this.startId = startId;
            this.mNotificationController = SecureEmailApplication.getNotificationController(accountUuid);
            this.mKeyFormat = keyFormat;
            this.mPath = path;
            this.mKeyId = keyId;
        }

        /**
         * Used for EXPORT_ALL; mKeyId keeps its default of 0, which the all-key formats never
         * read.
         */
        ExportRunnable(String accountUuid, ExportFormat keyFormat, String path, int startId) {
            this.startId = startId;
            this.mNotificationController = SecureEmailApplication.getNotificationController(accountUuid);
            this.mKeyFormat = keyFormat;
            this.mPath = path;
        }

        @Override
        public void run() {
            // Shows an exporting notification before the blocking export call.
            this.mNotificationController.showProgress(ExportKeysAndSettingsService.this.getString(R.string.progress_exporting), 0, 0);
            // Stays -1 when no case matches, and the message below reports that as an error, like
            // any non-zero result.
            int result = -1;
            switch (this.mKeyFormat) {
                case BINARY_ZIP:
                    result = ExportKeysAndSettingsService.this.exportBinaryZip(this.mPath, this.mKeyId);
                    break;
                case ASCII_ASC:
                    result = ExportKeysAndSettingsService.this.exportAsciiAsc(this.mPath, this.mKeyId);
                    break;
                case ASCII_SEPARATE_ASC:
                    result = ExportKeysAndSettingsService.this.exportAsciiSeparate(this.mPath, this.mKeyId);
                    break;
                case ASCII_ALL_ZIP:
                    result = ExportKeysAndSettingsService.this.exportAllAsciiZip(this.mPath);
                    break;
                case BINARY_ALL_ZIP:
                    result = ExportKeysAndSettingsService.this.exportBinaryAllZip(this.mPath);
                    break;
            }
            String msg = result == 0 ? ExportKeysAndSettingsService.this.getString(R.string.keys_were_exported_to) + " " + this.mPath : ExportKeysAndSettingsService.this.getString(R.string.error_key_export);
            ExportKeysAndSettingsService.this.showToast(msg);
            this.mNotificationController.showUnreadSummary(msg);
            // stopSelf(startId) stops the service only if no newer start request has arrived, so
            // exports queued later still run.
            ExportKeysAndSettingsService.this.stopSelf(this.startId);
        }
    }
}
