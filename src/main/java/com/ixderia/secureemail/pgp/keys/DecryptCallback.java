/*
 * Receives the loaded message and any decrypt error text, possibly null.
 */
package com.ixderia.secureemail.pgp.keys;

import com.ixderia.secureemail.model.JwsMessageInfo;

public interface DecryptCallback {
    void onDoneDecrypt(JwsMessageInfo message, String decryptErrorMessage);
}
