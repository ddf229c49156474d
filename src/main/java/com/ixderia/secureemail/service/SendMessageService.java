/*
 * Sends outgoing mail to Exchange on the single background thread of the parent executor service.
 * Callers start it with send or sendPendingCache, and onStartCommand turns each start into one of
 * three runnables. A message in the CACHED state is only encrypted when needed and saved locally.
 * Any other message goes through sendMessage, which creates the Exchange item, fills in the body
 * and attachments, sends it and reports the outcome. Stored cached messages are later sent in bulk
 * with needToEncrypt cleared, so sendMessage sends their stored body and attachments as they are.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.ItemInfoResponse;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.ResponseClass;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that sends messages
 */
public class SendMessageService extends SingleThreadedExecutorService {

    /**
     * Actions that onStartCommand switches on; the switch compares them by value, so each must
     * stay distinct from the other.
     */
    private static final String ACTION_SEND_PENDING_CACHE = "com.ixderia.secureemail.SendMessageService$SEND_PENDING_CACHE";
    private static final String ACTION_SEND_MESSAGE = "com.ixderia.secureemail.SendMessageService$SEND_MESSAGE";

    /**
     * Call this method to send message
     *
     * @param context    context
     * @param msg        message to send
     * @param account    sender's account
     * @param passphrase passphrase
     * @param autoSync   sync service
     */
    public static void send(Context context, JwsMessageInfo msg, String account, String passphrase, boolean autoSync) {
        Intent intent = new Intent(context, SendMessageService.class);
        // cache() runs before the message goes into the intent. onStartCommand calls unCache() on
        // the received copy and drops the start when that returns false, so the two calls must
        // stay paired.
        msg.cache();
        intent.setAction(ACTION_SEND_MESSAGE);
        intent.putExtra(ExtraKey.MESSAGE.name(), msg);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account);
        intent.putExtra(ExtraKey.PASSPHRASE.name(), passphrase);
        intent.putExtra(ExtraKey.AUTO_SYNC.name(), autoSync);
        context.startService(intent);
    }

    /**
     * Asks the service to send every cached message of every account; no extras are needed.
     */
    public static void sendPendingCache(Context context) {
        Intent intent = new Intent(context, SendMessageService.class);
        intent.setAction(ACTION_SEND_PENDING_CACHE);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action there is nothing to do, so this start is dropped through
        // returnDropService.
        if (intent == null || intent.getAction() == null) return returnDropService(startId);

        // An action other than the two known ones queues no work and falls through to
        // START_NOT_STICKY.
        switch (intent.getAction()) {

            case ACTION_SEND_PENDING_CACHE:
                execute(new SendPendingCacheRunnable(startId));
                break;

            case ACTION_SEND_MESSAGE:

                if (intent.getExtras() == null)
                    return returnDropService(startId);

                String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
                // The account is looked up by the UUID extra; a null result drops the start below.
                Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);

                if (account == null || !intent.getExtras().containsKey(ExtraKey.MESSAGE.name()))
                    return returnDropService(startId);

                // The cast relies on send having stored a JwsMessageInfo under this key.
                JwsMessageInfo msg = (JwsMessageInfo) intent.getExtras().get(ExtraKey.MESSAGE.name());

                if (!msg.unCache())
                    return returnDropService(startId);

                // The state picks the path: a CACHED message is encrypted if needed and stored
                // locally, while any other state is sent to Exchange at once.
                boolean isCached = SystemFolders.MessageState.CACHED.name().equals(msg.state);
                setUserIdentifier(account.getEmail());

                // Auto-sync defaults to true when the extra is missing, so the sent-items folder
                // is synced after the send.
                boolean autoSync = intent.getBooleanExtra(ExtraKey.AUTO_SYNC.name(), true);
                String passphrase = intent.getExtras().getString(ExtraKey.PASSPHRASE.name());
                if (isCached) {
                    execute(new SendMessageCacheRunnable(account, msg, passphrase, startId));
                } else {
                    execute(new SendMessageRunnable(account, msg, passphrase, startId, autoSync));
                }
                break;
        }

        // START_NOT_STICKY means the system does not restart the service to redo queued sends if
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Encrypts a message in place so it can be stored. Every body format ends up as encrypted text
     * that is wrapped into HTML, and each attachment that can be opened is replaced by an
     * encrypted and signed file. Attachments whose URI cannot be opened are dropped. For
     * PARTITION_PGP the HTML body is also encrypted into a temp file, which is appended as one
     * more attachment.
     */
    private void encryptMessage(JwsMessageInfo message, String passphrase, Account account) {
        KeyPairInformation info = KeyManager.getDefaultKey(account);
        // Stores the id of the sender's default key on the from-recipient.
        message.from.publicKeyId = info.getKeyID();
        File htmlFile = null;
        // Recipients' public key ids are passed to every encryption call below, together with the
        // account's default key id.
        long[] otherKeys = RecipientUtils.getMessagePublicKeyIds(message);
        switch (message.mFormat) {
            case HTML:
                // For HTML the HTML body is encrypted, but the result is stored in bodyPlain, as
                // in the other cases.
                message.bodyPlain = KeyManager.encryptBody(message.bodyHtml, account.getDefaultKeyID(), passphrase, otherKeys);
                break;
            case PARTITION_PGP:
                message.bodyPlain = KeyManager.encryptBody(message.bodyPlain, account.getDefaultKeyID(), passphrase, otherKeys);
                htmlFile = KeyManager.encryptToTempPgpFile(message.bodyHtml, account.getDefaultKeyID(), passphrase, otherKeys);
                break;

            case PLAIN:
                message.bodyPlain = KeyManager.encryptBody(message.bodyPlain, account.getDefaultKeyID(), passphrase, otherKeys);
                break;

        }
        // Whatever the input format, the message becomes HTML whose content is the wrapped
        // encrypted text.
        message.mFormat = JwsMessageInfo.MessageFormat.HTML;
        message.bodyHtml = KeyManager.wrapPlainTextHtml(message.bodyPlain);

        // Unreadable attachments are collected and removed after the loop, because removing them
        // inside the for-each would throw ConcurrentModificationException.
        List<JwsAttachmentInfo> unreadable = new ArrayList<>();
        for (JwsAttachmentInfo attachmentInfo : message.attachments) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(Uri.parse(attachmentInfo.uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                unreadable.add(attachmentInfo);
                continue;
            }
            // If no encrypted file comes back, the attachment keeps its original name and URI.
            File file = KeyManager.encryptAndSignToFile(inputStream, attachmentInfo.name, account.getDefaultKeyID(), passphrase, otherKeys);
            if (file != null) {
                String attName;
                if (account.getHideAttachmentsNames()) {
                    // With hidden names the list position picks the name: the first attachment
                    // becomes Attachment.gpg, the second Attachment1.gpg and the third
                    // Attachment2.gpg.
                    int filesNum = message.attachments.indexOf(attachmentInfo);
                    attName = "Attachment"
                            + (filesNum == 0 ? "" : "" + filesNum) + ".gpg";
                } else {
                    // Otherwise only the last extension is replaced: report.pdf becomes
                    // report.gpg, archive.tar.gz becomes archive.tar.gpg and README becomes
                    // README.gpg.
                    attName = attachmentInfo.name.contains(".") ? attachmentInfo.name.substring(0, attachmentInfo.name.lastIndexOf(".")) + ".gpg" : attachmentInfo.name + ".gpg";
                }
                attachmentInfo.name = attName;
                attachmentInfo.filePath = file.getPath();
                attachmentInfo.uri = Uri.fromFile(file).toString();
            }
        }
        message.attachments.removeAll(unreadable);
        // The encrypted HTML part of a PARTITION_PGP message is added after the renaming loop, so
        // it keeps its temp file name.
        if (htmlFile != null) {
            JwsAttachmentInfo htmlAttr = new JwsAttachmentInfo();
            htmlAttr.name = htmlFile.getName();
            htmlAttr.filePath = htmlFile.getPath();
            htmlAttr.uri = Uri.fromFile(htmlFile).toString();
            message.attachments.add(htmlAttr);
        }

    }

    /**
     * Sends message via Exchange
     *
     * @param message    message to send
     * @param account    sender's account
     * @param passphrase passphrase
     * @param autoSync   is auto sync on
     */
    private void sendMessage(final JwsMessageInfo message, final Account account, final String passphrase, boolean autoSync) {
        // send stays false unless Exchange answers SUCCESS. Any exception along the way also
        // leaves it false, which leads to the failure notice, the temp-message cleanup and the
        // compose screen's failure callback at the end.
        Message emWrapper = new Message();
        boolean send = false;
        // The network state is read before any work, so the failure callback learns whether the
        // device was online when sending started.
        boolean isOnline = NetworkUtils.isOnline();
        try {

            SecureEmailApplication.getNotificationController(account.getUuid()).showSending();

            // For a cached message, the stored item under itemId (looked up with the inbox folder
            // id) is hard-deleted and itemId is cleared before a temp copy goes into the outbox.
            if (message.state != null && message.state.equals(SystemFolders.MessageState.CACHED.name())) {
                MessageItem messageItem = new MessageItem(message.itemId, QueryHelper.getFolderIdByStandard(account, StandardFolder.INBOX));
                MessageControlService.delete(this, account.getUuid(), messageItem, DeleteType.HARD_DELETE);
                message.itemId = null;
            }

            // The temp copy in the outbox is removed again by deleteTempMessages when the send
            // fails.
            QueryHelper.insertTempMessage(account, message, QueryHelper.getFolderIdByStandard(account, StandardFolder.OUTBOX));

            Service service = account.makeExchangeService();

            emWrapper.setFrom(RecipientUtils.toMailbox(message.from));
            emWrapper.getToRecipients().addAll(RecipientUtils.toMailboxes(message.to));
            emWrapper.getCcRecipients().addAll(RecipientUtils.toMailboxes(message.cc));
            emWrapper.getBccRecipients().addAll(RecipientUtils.toMailboxes(message.bcc));
            emWrapper.setSubject(message.subject);
            emWrapper.setReadReceiptRequested(message.isReadReceiptSet());
            emWrapper.setDeliveryReceiptRequested(message.isDeliveryReceiptSet());

            String conversationIndex = null;

            if (!StringUtils.isNullOrEmpty(message.replyToId)) {
                emWrapper.setInReplyTo(message.replyToId);
                // If the subject of a reply normalizes to empty, the conversationId column of this
                // account's matching conversation row is read. After the item is created it is
                // passed to ExchangeController.setConversationSubject.
                if (StringUtils.isNullOrEmpty(MailSyncDb.normalizeSubject(message.subject))) {
                    Cursor cursor = getContentResolver().query(SecureEmailContentProvider.conversationUri, null,
                            MessageColumns.userId.name() + " = ? AND "
                                    + MessageColumns._id.name() + " = ?",
                            new String[]
                                    {
                                            String.valueOf(account.getId()),
                                            String.valueOf(message.conversationId)
                                    }, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            conversationIndex = (cursor.getString(cursor
                                    .getColumnIndex(MessageColumns.conversationId.name())));
                        }
                        cursor.close();
                    }
                }
            }

            if (!StringUtils.isNullOrEmpty(message.references))
                emWrapper.setReferences(message.references);

            // Without encryption otherKeys stays an empty array rather than null.
            long[] otherKeys = new long[0];
            if (message.needToEncrypt) {
                otherKeys = RecipientUtils.getMessagePublicKeyIds(message);
            }

            // Only an encrypted PARTITION_PGP message gives back a file here; that file is
            // uploaded as an attachment below.
            File attachmentToUpload = buildMessageBody(account, message, emWrapper, passphrase, otherKeys);

            // The item is created first and sent only later, so attachments can be added to it.
            // Every call that returns a new change key updates mid, because Exchange rejects
            // changes made with an outdated change key.
            ItemId mid = service.createItem(emWrapper);

            if (!StringUtils.isNullOrEmpty(conversationIndex)) {
                mid = ExchangeController.setConversationSubject(service, mid, conversationIndex);
            }

            if (attachmentToUpload != null) {

                InputStream fileInputStream = getContentResolver().openInputStream(Uri.fromFile(attachmentToUpload));
                FileAttachment fileAttachment = new FileAttachment(fileInputStream, attachmentToUpload.getName());
                fileInputStream.close();

                mid.setChangeKey(service.createAttachment(fileAttachment, mid).getRootItemChangeKey());
            }

            fillAttachments(service, account, mid, message, passphrase, otherKeys);

            ItemInfoResponse response = null;
            // The send has its own try, so the finally block starts the sent-items sync after
            // success, after failure or after an exception.
            try {
                response = service.send(mid);
                if (response.getResponseClass().equals(ResponseClass.SUCCESS)) {
                    send = true;

                    // After a successful send, a draft this message came from is hard-deleted from
                    // Drafts. Otherwise, for a cached message, the files under .TempPgpCache are
                    // deleted.
                    if (message.draftId != null) {
                        MessageItem messageItem = new MessageItem(message.draftId, QueryHelper.getFolderIdByStandard(account, StandardFolder.DRAFTS));
                        MessageControlService.delete(this, account.getUuid(), messageItem, DeleteType.HARD_DELETE);
                    } else if (message.state != null && message.state.equals(SystemFolders.MessageState.CACHED.name())) {
                        for (JwsAttachmentInfo info : message.attachments) {
                            if (info.filePath.contains(".TempPgpCache")) {
                                FileUtil.deleteRecursively(new File(info.filePath));
                            }
                        }
                    }

                } else {
                    // A response that is not SUCCESS is only logged, so send stays false and the
                    // failure path runs.
                    AppLogger.writeLog("ItemInfoResponse", response.getResponseClass().name());
                }

            } catch (Exception ex) {
                handleError(ex, account, true);

            } finally {
                if (autoSync)
                    SyncItemsService.startSync(getApplicationContext(), account.getUuid(), QueryHelper.getFolderIdByStandard(account, StandardFolder.SENT_ITEMS));
            }

        } catch (final Exception ex) {
            handleError(ex, account, true);
        }

        // On failure the user sees the subject in the notice, temp messages are deleted and the
        // compose screen is told, together with the earlier online state.
        if (!send) {
            SecureEmailApplication.getNotificationController(account.getUuid()).showMessage(getString(R.string.failed_to_send_email) + " " + message.subject);
            QueryHelper.deleteTempMessages(account, true);
            SEMessageComposeHTML.sendingFailed(this, account, message, isOnline);
        } else {
            SecureEmailApplication.getNotificationController(account.getUuid()).showMessage(getString(R.string.message_successfuly_sent));
        }

        // Temporary attachment, key and signed files are cleared after every attempt, whether it
        // succeeded or not.
        FileUtil.clearAttachments();
        FileUtil.clearKeys();
        FileUtil.clearSigned();
    }

    /**
     * Sets the Exchange body according to the format. With encryption every format becomes an
     * encrypted HTML body. For PARTITION_PGP the plain body is the visible part, and the HTML body
     * is encrypted into a file that is returned for upload. When encryption returns null or an
     * empty string, the body is left unset. Without encryption, HTML and PARTITION_PGP send the
     * HTML body and PLAIN sends text; the return value is null in every case except encrypted
     * PARTITION_PGP.
     */
    private File buildMessageBody(Account account, JwsMessageInfo message, Message emWrapper, String passphrase, long[] otherKeys) {
        File attachmentToUpload = null;

        if (message.needToEncrypt) {
            switch (message.mFormat) {
                case HTML:
                    String encryptedHTML = KeyManager.encryptBodyToHtml(message.bodyHtml, account.getDefaultKeyID(), passphrase, otherKeys);
                    if (!StringUtils.isNullOrEmpty(encryptedHTML)) {
                        emWrapper.setBody(new Body(encryptedHTML, BodyType.HTML));
                    }
                    break;
                case PARTITION_PGP:
                    String encryptedPGP = KeyManager.encryptBodyToHtml(message.bodyPlain, account.getDefaultKeyID(), passphrase, otherKeys);
                    if (!StringUtils.isNullOrEmpty(encryptedPGP)) {
                        emWrapper.setBody(new Body(encryptedPGP, BodyType.HTML));
                    }
                    attachmentToUpload = KeyManager.encryptToPgpExchangeFile(message.bodyHtml, account.getDefaultKeyID(), passphrase, otherKeys);
                    break;
                case PLAIN:
                    String encryptedText = KeyManager.encryptBodyToHtml(message.bodyPlain, account.getDefaultKeyID(), passphrase, otherKeys);
                    if (!StringUtils.isNullOrEmpty(encryptedText)) {
                        emWrapper.setBody(new Body(encryptedText, BodyType.HTML));
                    }
                    break;
            }
        } else {
            switch (message.mFormat) {

                case HTML:
                case PARTITION_PGP:
                    emWrapper.setBody(new Body(message.bodyHtml, BodyType.HTML));
                    break;
                case PLAIN:
                    emWrapper.setBody(new Body(message.bodyPlain, BodyType.TEXT));
                    break;
            }
        }
        return attachmentToUpload;
    }

    /**
     * Uploads the attachments one at a time and moves mid's change key forward after each upload.
     * A cached message is read from its stored filePath, any other message from its content URI.
     * An exception on one attachment is handled and the loop goes on to the next one.
     */
    private void fillAttachments(Service service, Account account, ItemId mid, JwsMessageInfo message, String passphrase, long[] otherKeys) {
        for (JwsAttachmentInfo attachmentInfo : message.attachments) {
            InputStream inputStream = null;
            try {

                Uri uri;
                if (SystemFolders.MessageState.CACHED.name().equals(message.state)) {
                    uri = Uri.fromFile(new File(attachmentInfo.filePath));
                    inputStream = getContentResolver().openInputStream(uri);
                } else {
                    uri = Uri.parse(attachmentInfo.uri);
                    inputStream = getContentResolver().openInputStream(uri);
                }

                FileAttachment fileAttachment = null;

                if (message.needToEncrypt) {
                    // Encrypted attachments get the same .gpg naming rules as in encryptMessage.
                    String encryptedFileName = KeyManager.encryptAndSign(inputStream, attachmentInfo.name, account.getDefaultKeyID(), passphrase, otherKeys);
                    if (!StringUtils.isNullOrEmpty(encryptedFileName)) {
                        String encAttName;
                        if (account.getHideAttachmentsNames()) {
                            int filesNum = message.attachments.indexOf(attachmentInfo);
                            encAttName = "Attachment"
                                    + (filesNum == 0 ? "" : "" + filesNum) + ".gpg";
                        } else {
                            encAttName = attachmentInfo.name.contains(".") ? attachmentInfo.name.substring(0, attachmentInfo.name.lastIndexOf(".")) + ".gpg" : attachmentInfo.name + ".gpg";
                        }

                        fileAttachment = new FileAttachment(encryptedFileName, encAttName);
                    }
                } else {
                    fileAttachment = new FileAttachment(inputStream, attachmentInfo.name);
                }

                fileAttachment.setContentId(String.valueOf(System.currentTimeMillis()));
                // The content type is read from the resolver for the same URI the stream was
                // opened from.
                fileAttachment.setContentType(getContentResolver().getType(uri));

                inputStream.close();

                mid.setChangeKey(service.createAttachment(fileAttachment, mid).getRootItemChangeKey());
            } catch (Exception e) {
                handleError(e, account, true);
            } finally {
                // closeQuietly still closes the stream when an exception happens before the
                // explicit close.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Sends directly on the executor thread and then calls stopSelf with its own start id, so the
     * service stops only after the most recent start has finished.
     */
    private class SendMessageRunnable implements Runnable {

        private JwsMessageInfo mMessage;
        private String mPassphrase;
        private boolean mAutoSync;
        private Account mAccount;
        private int mStartId;

        SendMessageRunnable(Account account, JwsMessageInfo msg, String passphrase, int startId, boolean autoSync) {
            mMessage = msg;
            mPassphrase = passphrase;
            mAccount = account;
            mAutoSync = autoSync;
            mStartId = startId;
        }

        @Override
        public void run() {
            sendMessage(mMessage, mAccount, mPassphrase, mAutoSync);
            stopSelf(mStartId);
        }
    }

    /**
     * Handles a CACHED message: it is encrypted with the passphrase when needed and then saved
     * through QueryHelper.saveMessage. Nothing is sent to Exchange here.
     */
    private class SendMessageCacheRunnable implements Runnable {

        private final JwsMessageInfo mMessage;
        private final Account mAccount;
        private final int mStartId;
        private final String mPassphrase;

        SendMessageCacheRunnable(Account account, JwsMessageInfo msg, String passphrase, int startId) {
            mMessage = msg;
            mAccount = account;
            mStartId = startId;
            mPassphrase = passphrase;
        }

        @Override
        public void run() {
            if (mMessage.needToEncrypt)
                encryptMessage(mMessage, mPassphrase, mAccount);
            QueryHelper.saveMessage(mAccount, mMessage);

            stopSelf(mStartId);
        }
    }

    /**
     * Sends the cached messages of all accounts one after another. Each one gets the current time
     * as its sent time, needToEncrypt cleared, an empty passphrase and auto-sync turned on.
     */
    private class SendPendingCacheRunnable implements Runnable {

        private int mStartId;

        SendPendingCacheRunnable(int startId) {
            mStartId = startId;
        }

        @Override
        public void run() {
            for (Account account : Preferences.getPreferences(getBaseContext()).getAccounts()) {
                for (JwsMessageInfo msg : MailSyncDb.getCachedMessages(account)) {
                    msg.sentTime = System.currentTimeMillis();
                    msg.needToEncrypt = false;
                    sendMessage(msg, account, "", true);
                }
            }

            stopSelf(mStartId);
        }
    }
}
