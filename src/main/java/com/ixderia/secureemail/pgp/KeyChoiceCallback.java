/*
 * Receives the key pair a user picks in the key chooser.
 */
package com.ixderia.secureemail.pgp;

import com.didisoft.pgp.KeyPairInformation;

public interface KeyChoiceCallback {
    void onKeyChosen(KeyPairInformation keyPair);
}
