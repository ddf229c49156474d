/*
 * Imports public keys from a string in doInBackground via KeyManager.importPublicKey and records
 * each key id as MANUALLY_IMPORTED through QueryHelper. It then reports to the listener in
 * onPostExecute. Only params[0] is read.
 */
package com.ixderia.secureemail.pgp.keys;

import android.os.AsyncTask;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.database.sync.QueryHelper;

/**
 * AsyncTask for key import.
 */
public class KeyImportTask extends AsyncTask<String, Void, KeyPairInformation[]> {
    private final KeyImportListener listener;

    public KeyImportTask(KeyImportListener listener) {
        this.listener = listener;
    }

    @Override
    protected KeyPairInformation[] doInBackground(String... params) {
        KeyPairInformation[] keys = KeyManager.importPublicKey(params[0]);

        // A null result skips the marking; it is still returned and reported as an error.
        if (keys != null) {
            //mark keys
            for (KeyPairInformation key : keys) {
                QueryHelper.insertKeyState(key.getKeyID(), KeyOrigin.MANUALLY_IMPORTED);
            }
        }

        return keys;
    }

    @Override
    protected void onPostExecute(KeyPairInformation[] keyPairs) {
        notifyListener(keyPairs);
    }

    protected void notifyListener(KeyPairInformation[] keyPairs) {
        // Null or empty means failure: an empty array calls onKeyImportError, not onKeyImported.
        if (keyPairs != null && keyPairs.length > 0) {
            listener.onKeyImported(keyPairs);
        } else {
            listener.onKeyImportError();
        }
    }

    public interface KeyImportListener {
        void onKeyImported(KeyPairInformation[] keyPairs);

        void onKeyImportError();
    }
}
