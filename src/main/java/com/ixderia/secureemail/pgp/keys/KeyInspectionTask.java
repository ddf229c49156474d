/*
 * Runs KeyManager.verifySignature on the armored key, email, key id and passphrase in
 * doInBackground. onPostExecute reports the outcome to the listener before calling the superclass.
 * An exception is logged and its message kept, and the result stays null.
 */
package com.ixderia.secureemail.pgp.keys;

import com.app.task.BackgroundTask;
import com.ixderia.secureemail.util.AppLogger;

public class KeyInspectionTask extends BackgroundTask<Void, Void, KeyManager.SigningKeyInfo> {
    private KeyInspectionListener listener;

    private String armoredKey;
    private String email;
    private long keyId;
    private String passphrase;

    private String errorMessage;

    public KeyInspectionTask(String armoredKey, String email, long keyId, String passphrase, KeyInspectionListener listener) {
        this.armoredKey = armoredKey;
        this.email = email;
        this.keyId = keyId;
        this.passphrase = passphrase;
        this.listener = listener;
    }

    @Override
    protected KeyManager.SigningKeyInfo doInBackground(Void... params) {
        KeyManager.SigningKeyInfo keyInfo = null;

        try {
            keyInfo = KeyManager.verifySignature(armoredKey, email, keyId, passphrase);
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            AppLogger.logError(ex);
        }

        return keyInfo;
    }

    @Override
    protected void onPostExecute(KeyManager.SigningKeyInfo keyInfo) {
        notifyInspected(keyInfo);
        super.onPostExecute(keyInfo);
    }

    protected void notifyInspected(KeyManager.SigningKeyInfo keyInfo) {
        // Null means failure whether verifySignature threw or returned null; in the latter case
        // the error message passed on is null.
        if (keyInfo == null) {
            listener.onInspectionError(errorMessage);
        } else {
            listener.onInspected(keyInfo);
        }
    }

    public interface KeyInspectionListener {
        void onInspected(KeyManager.SigningKeyInfo signingKeyInfo);

        void onInspectionError(String errorMessage);
    }
}
