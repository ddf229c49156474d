/*
 * Prepares and sends a PGP message. It loads the message off the main thread, resolves a public
 * key for each to, cc and bcc recipient, and asks the user about unkeyed, expired or untrusted
 * recipients. The outcome is an encrypted send, a plain send or an unencrypted draft. A recipient
 * with several keys opens a chooser and raises pendingKeyChecks, which applyChosenKey lowers. The
 * stream's end sets keysLoaded. proceedIfReady continues only after both have happened, whichever
 * comes last. Dialog listeners in this package call back into the package-private methods.
 */
package com.ixderia.secureemail.pgp;

import android.content.Context;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.keydialog.KeyChooserDialog;
import com.ixderia.secureemail.keydialog.KeyErrorDialog;
import com.ixderia.secureemail.keydialog.KeyWarningDialog;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.SaveMessageService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.util.RecipientUtils;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PgpMessageSender {
    private Context context;
    JwsMessageInfo message;
    private final Account account;
    private final String messageKey;
    /**
     * Key chooser dialogs still awaiting a choice: raised in resolveRecipientKeys, lowered in
     * applyChosenKey.
     */
    private int pendingKeyChecks = 0;
    /**
     * Set once the recipient stream completes or fails; together with a zero pendingKeyChecks it
     * lets proceedIfReady continue.
     */
    private boolean keysLoaded = false;

    public PgpMessageSender(Context context, Account account, JwsMessageInfo message, String messageKey) {
        this.context = context;
        this.message = message;
        this.account = account;
        this.messageKey = messageKey;
    }

    public void prepareRecipients() {
        // subscribeOn(io) keeps uncaching and key lookup off the main thread;
        // observeOn(mainThread) delivers recipients on the UI thread, where the key chooser dialog
        // can be shown.
        Observable.fromCallable(MessageLoadCallable.create(this))
                .map(MessageBodyMapper.getInstance())
                .flatMap(RecipientsFlattenFunc.getInstance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        RecipientKeyAction.create(this),
                        ErrorLogAction.create(this),
                        CompletionAction.create(this)
                );
    }

    /**
     * Uncaches the message and returns it.
     */
    JwsMessageInfo uncacheMessage() throws Exception {
        message.unCache();
        return message;
    }

    /**
     * Called when the recipient stream ends, after all recipients or on an error.
     */
    void markKeysLoaded() {
        this.keysLoaded = true;
        proceedIfReady();
    }

    /**
     * Determines how keys should be handled for the given recipient.
     */
    final JwsRecipientInfo resolveRecipientKeys(JwsRecipientInfo recipient) {
        // A recipient with null or empty keys is returned unchanged.
        boolean keysAvailable = recipient.keys != null && recipient.keys.length != 0;

        if (keysAvailable) {
            // A one-element array holding null fails this test and the length test below, so it
            // lands in the last branch and keys is cleared.
            if (recipient.keys.length == 1 && recipient.keys[0] != null) {
                // Exactly one key available — use it directly
                recipient.publicKeyId = recipient.keys[0].getKeyID();
                recipient.isExpired = recipient.keys[0].isExpired();
                // Trust below 60 counts as untrusted: 59 gives false, 60 gives true, the same
                // threshold applyChosenKey uses.
                recipient.isTrusted = recipient.keys[0].getTrust() < 60 ? false : true;
                recipient.keys = null;
            } else if (recipient.keys.length > 1) {
                // Multiple keys — ask user to choose
                pendingKeyChecks++;
                // The counter rises before the dialog opens, so a stream that completes meanwhile
                // cannot let proceedIfReady continue past an open choice.
                KeyChooserDialog.showKeyChooser(context, recipient.email, recipient.keys, RecipientKeyChoiceCallback.create(this, recipient));
            } else {
                // No usable keys
                recipient.keys = null;
            }
        }

        return recipient;
    }

    /**
     * Called from key chooser dialog callback.
     */
    void applyChosenKey(JwsRecipientInfo recipient, KeyPairInformation key) {
        recipient.publicKeyId = key.getKeyID();
        recipient.isExpired = key.isExpired();
        recipient.isTrusted = key.getTrust() >= 60;
        recipient.keys = null;

        // The last outstanding choice, made after the stream has ended, is what lets sending
        // continue.
        pendingKeyChecks--;
        proceedIfReady();
    }

    /**
     * Checks for expired/untrusted recipients and prompts user if needed.
     */
    final void checkTrustWarnings() {
        // Example: no expired and two untrusted recipients, with the account's untrusted-key
        // warning off, goes straight to sendMessage.
        ArrayList<String> expired = message.getExpiredRecipients();
        ArrayList<String> untrusted = message.getNotTrustedRecipients();
        boolean hasProblemKeys = !expired.isEmpty();
        boolean hasUntrusted = !untrusted.isEmpty();

        // Any expired recipient always prompts; untrusted recipients prompt only when the account
        // asks to be warned.
        if (hasProblemKeys || (hasUntrusted && account.getWarnForUntrustedKeys())) {
            KeyWarningDialog.showKeyWarning(context, expired, untrusted, new SendWarningListener(this));
        } else {
            sendMessage();
        }
    }

    /**
     * Prompts user when unkeyed recipients are found.
     */
    private void askMissingKeys(List<String> missingKeys, int keyedCount) {
        // The listener offers to send unencrypted, to drop unkeyed recipients and recheck trust,
        // or to save a copy.
        KeyErrorDialog.showKeyErrorDialog(context, missingKeys, keyedCount, new ExpiredKeyDialogListener(this));
    }

    /**
     * Saves current message without encryption to the Drafts folder.
     */
    final void saveCopy() {
        // Clearing needToEncrypt first means the copy is saved unencrypted, to the folder id
        // QueryHelper gives for the account's standard Drafts folder.
        message.needToEncrypt = false;
        SaveMessageService.create(context, message, account.getUuid(),
                QueryHelper.getFolderIdByStandard(account, StandardFolder.DRAFTS));
    }

    /**
     * Continues sending once recipient loading and key choices are done.
     */
    private void proceedIfReady() {
        // Reached from both markKeysLoaded and applyChosenKey; only the call that finds both
        // conditions met goes on.
        if (keysLoaded && pendingKeyChecks == 0) {
            List<String> unkeyed = RecipientUtils.listUnkeyedMessageRecipients(message);
            int keyed = RecipientUtils.countKeyedMessageRecipients(message);

            if (!unkeyed.isEmpty()) {
                askMissingKeys(unkeyed, keyed);
            } else {
                checkTrustWarnings();
            }
        }
    }

    /**
     * Sends message without encryption.
     */
    final void sendUnencrypted() {
        message.needToEncrypt = false;
        // A PARTITION_PGP message is relabelled HTML because it now goes out unencrypted; other
        // formats stay.
        if (message.mFormat == JwsMessageInfo.MessageFormat.PARTITION_PGP) {
            message.mFormat = JwsMessageInfo.MessageFormat.HTML;
        }
        // A null message key goes in place of messageKey, which sendMessage passes.
        SendMessageService.send(context, message, account.getUuid(), null, true);
    }

    /**
     * Sends message with the message key.
     */
    final void sendMessage() {
        // Uses the message key given to the constructor.
        SendMessageService.send(context, message, account.getUuid(), messageKey, true);
    }
}
