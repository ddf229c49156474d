package com.ixderia.secureemail.database;

public class DatabaseManager {

    /**
     * The passphrase of the key, recovered with its key word from the key's stored settings; null
     * when none are stored.
     */
    public static String keywordToPassphrase(long keyId, String keyword) {
        return AppSettings.derivePassphrase(keyId, keyword);
    }

    /**
     * The read receipt prompt is skipped while the app settings disable read receipts.
     */
    public static boolean shouldSkipReceiptPrompt() {
        return AppSettings.isReadReceiptDisabled();
    }
}
