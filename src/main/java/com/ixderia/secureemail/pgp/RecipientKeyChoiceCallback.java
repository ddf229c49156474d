/*
 * Binds a chooser result to the recipient it was opened for. The sender creates one for each
 * recipient with several keys. The chosen pair goes to applyChosenKey, which also lowers the
 * pending choice count.
 */
package com.ixderia.secureemail.pgp;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.model.JwsRecipientInfo;

final class RecipientKeyChoiceCallback implements KeyChoiceCallback {
    private final PgpMessageSender sender;
    private final JwsRecipientInfo info;

    private RecipientKeyChoiceCallback(PgpMessageSender sender, JwsRecipientInfo info) {
        this.sender = sender;
        this.info = info;
    }

    public static KeyChoiceCallback create(PgpMessageSender sender, JwsRecipientInfo info) {
        return new RecipientKeyChoiceCallback(sender, info);
    }

    @Override
    public void onKeyChosen(KeyPairInformation keyPair) {
        sender.applyChosenKey(info, keyPair);
    }
}
