/*
 * Queues draft-message work (create, update, delete, sync) for an account and pushes drafts to an
 * Exchange server when online. When offline, or when the server step fails, drafts are kept in the
 * local mail database with a state that a later sync replays. Static helpers pack the message,
 * account UUID, optional passphrase and folder id into an Intent, and onStartCommand unpacks them
 * and hands one runnable per action to execute. Each runnable builds its own Exchange service from
 * the account and calls the shared server helpers below. Saving on the server creates the item
 * first, then adds recipients and attachments one call at a time, always carrying the newest
 * ItemId forward.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DBConstants;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.ItemChange;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.UnindexedPropertyPath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Android Service whose work is handed to execute(...) from its superclass; onStartCommand returns
 * START_NOT_STICKY, so the system does not recreate the service with a null intent after the
 * process is killed.
 */
public class SaveMessageService extends SingleThreadedExecutorService {

    /**
     * message.cache() runs before the message goes into the Intent, and onStartCommand calls
     * unCache() right after reading it back, so the two calls must stay paired.
     */
    public static void create(Context context, JwsMessageInfo message, String accountUuid, String folderId, String passphrase) {

        Intent intent = new Intent(context, SaveMessageService.class);
        message.cache();
        intent.putExtra(ExtraKey.MESSAGE.name(), message);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.PASSPHRASE.name(), passphrase);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        intent.setAction(Actions.CREATE.name());
        context.startService(intent);
    }

    /**
     * Sends an empty passphrase, which is what encryption receives if the message is marked as
     * needing it.
     */
    public static void create(Context context, JwsMessageInfo message, String accountUuid, String folderId) {

        create(context, message, accountUuid, folderId, "");
    }

    /**
     * Same extras as create; only the UPDATE action differs, which routes the work to
     * UpdateMessageRunnable.
     */
    public static void update(Context context, JwsMessageInfo message, String accountUuid, String folderId, String passphrase) {

        Intent intent = new Intent(context, SaveMessageService.class);
        message.cache();
        intent.putExtra(ExtraKey.MESSAGE.name(), message);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.PASSPHRASE.name(), passphrase);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        intent.setAction(Actions.UPDATE.name());
        context.startService(intent);
    }

    public static void update(Context context, JwsMessageInfo message, String accountUuid, String folderId) {

        update(context, message, accountUuid, folderId, "");
    }

    /**
     * No passphrase extra is added, so onStartCommand leaves passphrase null; the folder id is
     * sent but DeleteMessageRunnable does not take it.
     */
    public static void delete(Context context, JwsMessageInfo message, String accountUuid, String folderId) {

        Intent intent = new Intent(context, SaveMessageService.class);
        message.cache();
        intent.putExtra(ExtraKey.MESSAGE.name(), message);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.setAction(Actions.DELETE.name());
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        context.startService(intent);
    }

    /**
     * Only the account UUID is sent, so folderId stays null and the sync runnable falls back to
     * the account's standard Drafts folder.
     */
    public static void sync(Context context, String accountUuid) {

        Intent intent = new Intent(context, SaveMessageService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.setAction(Actions.SYNC.name());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without an action or extras is skipped entirely, but START_NOT_STICKY is still
        // returned.
        if(intent != null && intent.getAction() != null && intent.getExtras() != null) {

            String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
            setUserIdentifier(account.getEmail());

            JwsMessageInfo message = null;
            if(intent.getExtras().containsKey(ExtraKey.MESSAGE.name())){
                // Each extra is read only if present; missing ones stay null and are passed to the
                // runnable as null.
                message = (JwsMessageInfo) intent.getExtras().get(ExtraKey.MESSAGE.name());
                message.unCache();
            }

            String passphrase = null;
            if(intent.getExtras().containsKey(ExtraKey.PASSPHRASE.name())){
                passphrase = intent.getExtras().getString(ExtraKey.PASSPHRASE.name());
            }

            String folderId = null;
            if(intent.getExtras().containsKey(ExtraKey.FOLDER_ID.name())){
                folderId = intent.getExtras().getString(ExtraKey.FOLDER_ID.name());
            }

            // Actions.valueOf throws IllegalArgumentException for an action name that is not one
            // of the four enum constants.
            switch (Actions.valueOf(intent.getAction())) {

                case CREATE: execute(new SaveMessageRunnable(account, startId, message, passphrase, folderId));
                    break;
                case UPDATE: execute(new UpdateMessageRunnable(account, startId, message, passphrase, folderId));
                    break;
                case DELETE: execute( new DeleteMessageRunnable(account, startId, message));
                    break;
                case SYNC: execute( new SyncMessagesRunnable(account, startId, folderId));
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when every step succeeded, including storing the server copy in
     * MailSyncDb; any exception is logged and turned into false, so callers can fall back to
     * saving the draft locally.
     */
    private boolean saveMessageOnServer(JwsMessageInfo message, Service exchangeService,
                                        Account account, String passphrase, String folderId) {

        ItemId itemId;
        try {
            // Create Message
            Message draftMessage = new Message();
            draftMessage.setSubject(message.subject);

            if (!StringUtils.isNullOrEmpty(message.replyToId)) {
                draftMessage.setInReplyTo(message.replyToId);
            }
            if (!StringUtils.isNullOrEmpty(message.references)) {
                draftMessage.setReferences(message.references);
            }
            // For encrypted drafts the account's default key id is passed both on its own and as
            // the only entry of the key array; if encryption yields null or empty, no body is set
            // on the draft.
            if (message.needToEncrypt) {
                String bodyHtml = KeyManager.encryptBodyToHtml(message.bodyHtml, account.getDefaultKeyID(),
                        passphrase, new long[]{account.getDefaultKeyID()});
                if (!StringUtils.isNullOrEmpty(bodyHtml)) {
                    draftMessage.setBody(new Body(bodyHtml, BodyType.HTML));
                }
            } else {
                draftMessage.setBody(new Body(message.bodyHtml, BodyType.HTML));
            }

            // Create Message on Server
            itemId = exchangeService.createItem(draftMessage, new FolderId(folderId));

            // Add Recipients
            itemId = addRecepients(exchangeService, itemId, MessagePropertyPath.TO_RECIPIENTS, message.to);
            // Every updateItem changes the item's change key, so each addRecepients call must
            // receive the ItemId returned by the previous one, starting from the id createItem
            // returned.
            itemId = addRecepients(exchangeService, itemId, MessagePropertyPath.CC_RECIPIENTS, message.cc);
            itemId = addRecepients(exchangeService, itemId, MessagePropertyPath.BCC_RECIPIENTS, message.bcc);

            // Add Attachments
            for (JwsAttachmentInfo item : message.attachments) {

                AppLogger.logDebug("sending attach uri", item.uri);
                AppLogger.logDebug("sending attach name", item.name);
                // The attachment content is read from the content URI stored on the item; the
                // stream is closed in the finally below, whether or not the FileAttachment was
                // built.
                InputStream inputStream = getContentResolver().openInputStream(Uri.parse(item.uri));

                FileAttachment attachment = null;
                try {
                if (message.needToEncrypt) {
                    String encryptedAttachment = KeyManager.encryptAndSign(inputStream, item.name, account.getDefaultKeyID(),
                            passphrase, new long[]{account.getDefaultKeyID()});
                    if (!StringUtils.isNullOrEmpty(encryptedAttachment)) {
                        //we use 'gpg' extension for encrypted attachments
                        String encryptedFileName;
                        // The part after the last dot is replaced, so "report.final.pdf" becomes
                        // "report.final.gpg" and "notes" becomes "notes.gpg".
                        if(item.name.contains(".")) {
                            int separatorIndex = item.name.lastIndexOf(".");
                            encryptedFileName = item.name.substring(0, separatorIndex) + ".gpg";
                        } else {
                            encryptedFileName = item.name + ".gpg";
                        }

                        attachment = new FileAttachment(encryptedAttachment, encryptedFileName);
                    }
                } else {
                    attachment = new FileAttachment(inputStream, item.name);
                }
                } finally {
                    inputStream.close();
                }
                // Adding an attachment changes the parent item's change key. Storing the returned
                // root key keeps the next attachment call and the final getMessage working on the
                // current version of the item. As with the body, an attachment whose encryption
                // gave nothing is left out.
                if (attachment != null) {
                    itemId.setChangeKey(exchangeService.createAttachment(attachment, itemId).getRootItemChangeKey());
                }
            }
            //saving message to device database after successful synchronization
            Message savedMessage = exchangeService.getMessage(itemId);
            // The message is read back from the server so the local row matches the server copy,
            // then stored with the draft's own conversation id and device receive time.
            MailSyncDb.storeMessage(account, savedMessage, message.conversationId, message.deviceReceivedTime);

        } catch (Exception e) {
            AppLogger.logError(e);
            return false;
        }
        return true;
    }

    /**
     * Writes one mailbox per updateItem call: the first mailbox in the list is set, replacing the
     * property's value, and every later one is appended. Three recipients therefore cost three
     * server round trips, each returning a new ItemId for the next change. An empty map makes no
     * call and returns itemId unchanged.
     */
    private ItemId addRecepients(Service exchangeService, ItemId itemId,
                                 UnindexedPropertyPath property, HashMap<String, JwsRecipientInfo> recepients
    ) throws ServiceException {

        ItemChange itemChange;
        List<Mailbox> mailboxes = RecipientUtils.toMailboxes(recepients);
        for (Mailbox mailbox : mailboxes) {

            itemChange = new ItemChange(itemId);
            if (mailboxes.get(0).equals(mailbox)) {
                itemChange.getPropertiesToSet().add(new Property(property, mailbox));
            } else {
                itemChange.getPropertiesToAppend().add(new Property(property, mailbox));
            }
            itemId = exchangeService.updateItem(itemChange);
        }

        return itemId;
    }

    /**
     * Deletes by the stored item id alone; it returns true whenever deleteItem returns, and
     * failures surface as ServiceException to the caller.
     */
    private boolean deleteDraftOnServer(JwsMessageInfo message, Service exchangeService)
            throws ServiceException {

        ItemId itemId = new ItemId(message.itemId);
        exchangeService.deleteItem(itemId);
        return true;
    }

    /**
     * Update is done as delete-then-create: the old server item is deleted, its local row is
     * passed to setMessagesState with true, and the draft is saved again under a new item id. A
     * failure in the local state change is only logged; a ServiceException from the delete skips
     * the resave and returns false.
     */
    private boolean updateMessageOnServer(JwsMessageInfo message, Service exchangeService, Account account,
                                          String passphrase, String folderId) {

        boolean isUpdated = false;
        try {
            ItemId itemId = new ItemId(message.itemId);
            exchangeService.deleteItem(itemId);

            try {
                MessageItem msg = new MessageItem(message.itemId, message.folderId);
                QueryHelper.setMessagesState(account, new MessageItem[]{msg}, true);
            } catch (Exception e) {
                AppLogger.logError(e);
            }
            isUpdated = saveMessageOnServer(message, exchangeService, account, passphrase, folderId);
        } catch (ServiceException e) {
            AppLogger.logError(e);
        }
        return isUpdated;
    }

    /**
     * Handles CREATE: a temporary local copy is inserted first, the server save is tried only when
     * online, and otherwise the draft is stored locally for a later sync.
     */
    private class SaveMessageRunnable implements Runnable {

        private Account mAccount;
        private int startId;
        private Service mExchangeService;
        private JwsMessageInfo mMessage;
        private String mPassphrase;
        private final String mFolderId;

        SaveMessageRunnable(Account account, int startId, JwsMessageInfo message,
                            String passphrase, String folderId) {

            this.startId = startId;
            this.mMessage = message;
            this.mPassphrase = passphrase;
            this.mAccount = account;
            this.mFolderId = folderId;
            // The Exchange service is built when the runnable is constructed inside
            // onStartCommand, not when execute runs it.
            this.mExchangeService = mAccount.makeExchangeService();
        }

        @Override
        public void run() {

            try {
                // The temporary row is written before any network work; if anything later throws,
                // the catch removes temporary messages again.
                QueryHelper.insertTempMessage(mAccount, mMessage, mFolderId);
                if (NetworkUtils.isOnline() &&
                        saveMessageOnServer(mMessage, mExchangeService, mAccount, mPassphrase, mFolderId)) {

                    //message has been saved on server and into user mail box
                    // so there is no need to save it one more time.
                } else {

                    // Offline or failed-server path: the draft is encrypted locally when needed;
                    // an encryption error only shows a toast and is logged, and saving to the
                    // folder still proceeds.
                    if (mMessage.needToEncrypt) {
                        try {
                            mMessage.encryptMessage(new long[] { mAccount.getDefaultKeyID() },
                                    mAccount.getDefaultKeyID(), mPassphrase);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                            AppLogger.logError(e);
                        }
                    }
                    QueryHelper.saveMessageToFolder(mAccount, mMessage, mFolderId);
                }

            } catch (Exception e) {
                showToast(e.getMessage());
                handleError(e, mAccount, true);
                QueryHelper.deleteTempMessages(mAccount, true);
            } finally {
                // Runs whatever the outcome, so item sync for the folder is restarted and this
                // start id is released even after an error.
                SyncItemsService.startSync(getApplicationContext(), mAccount.getUuid(),mFolderId);
                stopSelf(startId);
            }

        }
    }

    /**
     * Handles UPDATE, preferring the server and falling back to a local update.
     */
    private class UpdateMessageRunnable implements Runnable {

        private Account mAccount;
        private int startId;
        private Service mExchangeService;
        private JwsMessageInfo mMessage;
        private String mPassphrase;
        private final String mFolderId;

        UpdateMessageRunnable(Account account, int startId,
                              JwsMessageInfo message, String passphrase, String folderId) {

            this.startId = startId;
            this.mMessage = message;
            this.mPassphrase = passphrase;
            this.mAccount = account;
            this.mExchangeService = mAccount.makeExchangeService();
            this.mFolderId = folderId;
        }

        @Override
        public void run() {

            // Order matters: updateMessageOnServer runs only when online and the draft is not NEW,
            // since a NEW draft was never on the server; any of the three conditions sends the
            // change to the local database instead.
            if (!NetworkUtils.isOnline() || mMessage.state.equals(DBConstants.MessageState.NEW.name())
                    || !updateMessageOnServer(mMessage, mExchangeService, mAccount, mPassphrase, mFolderId)) {

                updateMessageLocally();
            }
            stopSelf(startId);
        }

        /**
         * An encryption failure is passed to handleError, but QueryHelper.updateMessage still runs
         * afterwards with the message as it stands.
         */
        private void updateMessageLocally() {

            if (mMessage.needToEncrypt){
                try {
                    mMessage.encryptMessage(new long[] { mAccount.getDefaultKeyID() },
                            mAccount.getDefaultKeyID(), mPassphrase);
                } catch (Exception e) {
                    showToast(e.getMessage());
                    handleError(e, mAccount, true);
                }
            }
            QueryHelper.updateMessage(mAccount, mMessage);
        }
    }

    /**
     * Handles DELETE for a single draft.
     */
    private class DeleteMessageRunnable implements Runnable {
        private Account mAccount;
        private int startId;
        private Service mExchangeService;
        private JwsMessageInfo mMessage;

        DeleteMessageRunnable(Account account, int startId, JwsMessageInfo message) {

            this.startId = startId;
            this.mMessage = message;
            this.mAccount = account;
            this.mExchangeService = mAccount.makeExchangeService();
        }

        @Override
        public void run() {

            try {
                // A NEW draft exists only locally, and when offline the server cannot be reached,
                // so both cases delete just the local row; otherwise the local row is removed only
                // after the server delete returns, and a ServiceException leaves it in place.
                if (NetworkUtils.isOnline() && !mMessage.state.equals(DBConstants.MessageState.NEW.name())) {
                    if (deleteDraftOnServer(mMessage, mExchangeService)) {
                        QueryHelper.deleteMessage(mMessage);
                    }
                } else {
                    QueryHelper.deleteMessage(mMessage);
                }
            } catch (ServiceException e) {
                handleError(e, mAccount, true);
            }
            stopSelf(startId);
        }
    }

    /**
     * Handles SYNC by replaying the state of every local draft against the server, then restarting
     * item sync.
     */
    private class SyncMessagesRunnable implements Runnable {

        private Account mAccount;
        private Service mExchangeService;
        private int startId;
        private ArrayList<JwsMessageInfo> mMessages;
        private final String mFolderId;

        SyncMessagesRunnable(Account account, int startId, String folderId) {

            this.mAccount = account;
            this.startId = startId;
            // Without an account no service is built, and run then skips all work.
            if(account  != null) {
                mExchangeService = mAccount.makeExchangeService();
            }
            mFolderId = folderId;
        }

        @Override
        public void run() {

            if (mExchangeService != null) {
                mMessages = QueryHelper.getDraftMessages(mAccount);
                // The sync folder is the one passed in, or the Drafts folder when none was given,
                // as happens for calls from sync().
                String syncFolderId = mFolderId != null ? mFolderId : QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.DRAFTS);
                try {
                    // sync messages
                    DBConstants.MessageState messageState;
                    for (JwsMessageInfo message : mMessages) {
                        // A state name outside the enum makes valueOf throw, which the outer catch
                        // handles, so the drafts after it are not processed in this run.
                        messageState = DBConstants.MessageState.valueOf(message.state);
                        switch (messageState) {
                            case NEW:
                                // Each draft is saved to its own folder with an empty passphrase;
                                // after a successful save the server copy is already stored
                                // through MailSyncDb, so the local NEW row is removed. The results
                                // of the DELETED and UPDATED branches are not checked.
                                if (saveMessageOnServer(message, mExchangeService, mAccount, "", message.folderId)) {
                                    QueryHelper.deleteMessage(message);
                                }
                                break;
                            case DELETED:
                                deleteDraftOnServer(message, mExchangeService);
                                break;
                            case UPDATED:
                                updateMessageOnServer(message, mExchangeService, mAccount, "", message.folderId);
                                break;
                        }
                    }

                    // clear temp files after successful sync
                    FileUtil.clearTemp();
                } catch (Exception e) {
                    handleError(e, mAccount, true);
                } finally {
                    // Runs after success or error, restarting item sync for the chosen folder and
                    // releasing this start id.
                    SyncItemsService.startSync(getApplicationContext(), mAccount.getUuid(), syncFolderId);
                    stopSelf(startId);
                }
            }
        }
    }

    /**
     * The constant names double as Intent action strings and are parsed back with valueOf in
     * onStartCommand.
     */
    enum Actions {
        DELETE, CREATE, UPDATE, SYNC
    }
}
