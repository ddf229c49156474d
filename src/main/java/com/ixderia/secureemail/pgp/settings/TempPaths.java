/*
 * Fixed paths under the external storage root, computed once when Paths is first initialised;
 * interface fields are implicitly public static final. Most sit inside a dot-prefixed temp
 * directory, while the settings backup and downloads folder sit at the root.
 */
package com.ixderia.secureemail.pgp.settings;

import android.os.Environment;

/**
 * Paths of temporary, backup and download files.
 */
public class TempPaths {
    public interface Paths {
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String tempDir = externalDir + "/.TempSecureEmail";
        String settingsBackupFile = externalDir + "/settings.gpg4o_backup";

        String tempPgpDir = tempDir + "/.TempPgp";
        /**
         * Nests a second .TempPgp directory inside tempPgpDir, giving
         * <root>/.TempSecureEmail/.TempPgp/.TempPgp.
         */
        String nestedTempPgpDir = tempPgpDir + "/.TempPgp";

        String tempVCardDir = tempDir + "/.TempVCard";
        String tempKeysDir = tempDir + "/.TempKeys";
        String tempPgpCacheDir = tempDir + "/.TempPgpCache";
        String tempDraftDir = tempDir + "/.TempDraft";

        String downloadsDir = externalDir + "/SecureEmail_Downloads";
        String tempImportDir = tempDir + "/.TempImportSecureEmail";
    }
}
