/*
 * Mirrors Exchange messages into the app's content provider tables and reads them back for list
 * screens. Sync paths turn a server Message into batched ContentProviderOperations: a message
 * preview row plus a body row linked to it. Attachment rows, conversation rows, receipt flag
 * updates and per-recipient autosuggest counts are written directly as side effects while those
 * operations are built. During inbox sync, receipt traffic gets extra handling: a confirm-tagged
 * inbox subject can trigger an outgoing delivered reply, and incoming reports update flags on
 * stored sent items. The public write methods end with notifyChanges so observers refresh. Static
 * helpers also build SQL selections and counts, normalize subjects, reduce HTML to preview text
 * and decode base64 conversation indexes.
 */
package com.ixderia.secureemail.database.sync;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.exchange.PropertySets;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.ExtendedProperty;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemAttachmentInfo;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Holds only static methods and keeps no fields, so all state lives in the content provider;
 * database access goes through getResolver or the resolver of a passed Context.
 */
public class MailSyncDb {
    /**
     * Returns false only when a PRESYNCED row exists for this account and item id. An item that is
     * missing altogether, or stored in any other state, gives true, so true does not mean the item
     * is absent from the database.
     */
    public static boolean isUnsynced(Account account, String itemId) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{DatabaseContract.Tables.MessageColumns2.itemId.name()};
            String selection = DatabaseContract.Tables.MessageColumns2.state.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ?";
            String[] selectionArgs = new String[]{SystemFolders.MessageState.PRESYNCED.name(),
                    String.valueOf(account.getId()), itemId};

            cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, projection,
                    selection, selectionArgs, null);

            // moveToFirst succeeding means at least one matching row exists; a null cursor falls
            // through to true just like an empty result.
            if (cursor != null && cursor.moveToFirst()) {
                return false;
            }

            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists the item ids of this account's PRESYNCED rows, which fillMessageValues writes for
     * messages stored without a body, ordered by receivedTime newest first. A null cursor or no
     * matching rows gives an empty list, never null.
     */
    public static List<String> getPresyncedItemIds(Account account) {
        List<String> itemIds = new ArrayList<>();
        String[] projection = new String[]{DatabaseContract.Tables.MessageColumns2.itemId.name()};
        String selection = DatabaseContract.Tables.MessageColumns2.state.name() + " = ? AND " +
                DatabaseContract.Tables.MessageColumns2.userId.name() + " = ?";
        String[] selectionArgs = new String[]{SystemFolders.MessageState.PRESYNCED.name(),
                String.valueOf(account.getId())};

        Cursor cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, projection,
                selection, selectionArgs,
                DatabaseContract.Tables.MessageColumns2.receivedTime.name() + " DESC");

        if (cursor != null) {
            int idColumnIndex = cursor.getColumnIndex(DatabaseContract.Tables.MessageColumns2.itemId.name());

            while (cursor.moveToNext()) {
                itemIds.add(cursor.getString(idColumnIndex));
            }

            cursor.close();
        }

        return itemIds;
    }

    /**
     * Rewrites the categories column of one message row with the comma-wrapped id string from
     * buildCategoriesString. Any failure, including a server error while resolving an unknown
     * category name, is logged and swallowed, and notifyChanges still runs afterwards.
     */
    public static void setCategories(Account account, String itemId, List<String> categories) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(SecureEmailContentProvider.messagePreviewUri);
            builder.withSelection(DatabaseContract.Tables.MessageColumns2.itemId.name() +
                    " = ? AND " + DatabaseContract.Tables.MessageColumns2.userId.name() +
                    " = ? ", new String[]{itemId, String.valueOf(account.getId())});

            builder.withValue(DatabaseContract.Tables.MessageColumns2.categories.name(),
                    buildCategoriesString(account, categories));
            operations.add(builder.build());

            // A single-operation batch applied through the app's provider authority; the selection
            // limits it to this account's row for the item.
            getResolver().applyBatch("com.ixderia.secureemail", operations);
        } catch (Exception e) {
            AppLogger.logError(e);
        }

        notifyChanges(SecureEmailApplication.getInstance());

    }

    /**
     * Updates an already stored message from a freshly fetched Message through
     * buildMessageOperations, which only issues updates by selection, so a message with no
     * existing row changes nothing in the preview or body tables. Errors are logged and the change
     * broadcast is still sent.
     */
    public static void saveMessage(Account account, Message message) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            buildMessageOperations(operations, account, message);
            getResolver().applyBatch("com.ixderia.secureemail", operations);
        } catch (Exception e) {
            AppLogger.logError(e);
        }

        notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Stores listed inbox items that are not yet in the database, newest created first, and
     * returns the ids of every Message item processed; non-Message items are skipped but still
     * counted in progress updates. Per message it runs the wipe check, refetches receipt-related
     * messages in full, may send a delivered reply, queues receipt flag updates and the insert.
     * Exceptions from applyBatch propagate to the caller, leaving earlier flushed batches applied.
     */
    public static List<ItemId> syncInbox(Account account, List<Item> items, UpdateListener progressListener) throws RemoteException, OperationApplicationException {
        Context app = SecureEmailApplication.getInstance();
        List<ItemId> itemIds = new ArrayList<>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The inbox folder id is looked up once and passed to every receipt check, which compares
        // it against each message's parent folder id.
        String inboxFolderId = QueryHelper.getFolderIdByStandard(account, StandardFolder.INBOX);
        // lastNewMessage and newMessagesCount feed notifyNewMessages after the loop: one new
        // unread message gives a detailed notification, several give a plain unread count.
        Message lastNewMessage = null;
        // Counts messages queued since the last flush, not operations; each message adds at least
        // two operations.
        int insertCount = 0;
        int newMessagesCount = 0;

        EmailWipeChecker emailWipeChecker = new EmailWipeChecker(account);

        // Only items not yet stored, newest first
        List<Item> filteredItems = StreamSupport.stream(items)
                .filter(item -> !existsInDb(account, item.getItemId().getId()))
                .sorted((first, second) -> second.getCreatedTime().compareTo(first.getCreatedTime()))
                .collect(Collectors.toList());
        // Set when a delivered reply was sent, so after all batches are applied an inbox sync is
        // started through SyncItemsService.
        boolean doBackgrounSync = false;

        for (int i = 0; i < filteredItems.size(); i++) {
            Item item = filteredItems.get(i);
            // Progress is reported with the index before the item is processed, so for 5 items the
            // calls run (0,5) through (4,5) and never reach (5,5).
            if (progressListener != null) {
                progressListener.onUpdate(i, filteredItems.size());
            }

            if (!(item instanceof Message)) continue;
            Message message = (Message) item;

            emailWipeChecker.checkMessage(message);
            itemIds.add(message.getItemId());

            // The listed item may carry only partial fields; receipt-related messages are fetched
            // again in full with getMessage. On ServiceException the error is logged and the
            // listed copy is used for the remaining steps.
            if (isReceiptMessage(account, message, inboxFolderId)) {
                try {
                    message = account.makeExchangeService().getMessage(message.getItemId());
                } catch (ServiceException e) {
                    AppLogger.logError(e);
                }
            }

            // Needs a confirm-tagged subject on an inbox message plus either the per-account or
            // the global send-device-receipt setting.
            if (shouldSendDeviceReceipt(account, message, inboxFolderId)) {
                sendDeliveryReceipt(account, message);
                doBackgrounSync = true;
            }

            // A delivered-tagged inbox message points at the original through its In-Reply-To
            // header; the flag update is queued in the same batch as the inserts.
            if (isDeliveredReportFor(message, inboxFolderId)) {
                addDeviceReceiptUpdate(account, message.getInReplyTo(), operations);
            }

            // Wall-clock time at processing, so messages stored in one sync get nearly identical
            // device times regardless of their server times.
            long deviceReceivedTime = new Date().getTime();

            // insertMessageRecord returns true only for unread messages queued without error.
            // Because the list is sorted newest first, lastNewMessage ends up as the oldest new
            // unread message in this batch.
            if (insertMessageRecord(account, operations, message, -1, deviceReceivedTime)) {
                lastNewMessage = message;
                newMessagesCount++;
            }

            insertCount++;
            // Flushes after every 20 messages; for 45 new messages batches are applied after the
            // 20th and 40th, and the remaining 5 go in the final batch below. A message's preview
            // and body inserts are always queued together, so a flush never separates a body from
            // the preview row it back-references.
            if (insertCount == 20) {
                insertCount = 0;
                getResolver().applyBatch("com.ixderia.secureemail", operations);
                QueryHelper.deleteTempMessages(account, false);
                notifyChanges(app);
                operations.clear();
            }
        }

        // The final batch may be empty when the count was an exact multiple of 20; temp messages
        // are deleted and observers notified after it as after each flush.
        app.getContentResolver().applyBatch("com.ixderia.secureemail", operations);
        QueryHelper.deleteTempMessages(account, false);
        notifyChanges(app);

        // Does nothing when no new unread message was queued.
        notifyNewMessages(account, newMessagesCount, lastNewMessage);

        if (doBackgrounSync) {
            SyncItemsService.startSync(app, account.getUuid(),
                    QueryHelper.getFolderIdByStandard(account, StandardFolder.INBOX));
        }
        return itemIds;
    }

    /**
     * Queues an update that moves deviceDeliveryReceiptFlags from 1 to 3 on this account's row
     * whose internetMessageId equals the In-Reply-To value. Rows holding any other flag value are
     * left alone, so a second report for the same message changes nothing. A null or empty reply
     * id queues nothing. Value 1 is what fillMessageValues writes for confirm-tagged sent items.
     */
    private static void addDeviceReceiptUpdate(Account account, String inReplyToId,
                                               ArrayList<ContentProviderOperation> operations) {
        if (!StringUtils.isNullOrEmpty(inReplyToId)) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(SecureEmailContentProvider.messagePreviewUri);
            builder.withSelection(DatabaseContract.Tables.MessageColumns2.internetMessageId.name() +
                    " = ? AND " + DatabaseContract.Tables.MessageColumns2.userId.name() +
                    " = ? AND " + DatabaseContract.Tables.MessageColumns2.deviceDeliveryReceiptFlags.name() + " = ?", new String[]{inReplyToId,
                    String.valueOf(account.getId()), String.valueOf(1)});
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deviceDeliveryReceiptFlags.name(),
                    3);
            operations.add(builder.build());
        }
    }

    /**
     * True for delivery reports identified by item class, for delivered-tagged inbox messages, and
     * for confirm messages that will be answered; syncInbox refetches exactly these in full.
     */
    private static boolean isReceiptMessage(Account account, Message message, String inboxFolderId) {
        return isDeliveryReport(message) || isDeliveredReportFor(message, inboxFolderId)
                || shouldSendDeviceReceipt(account, message, inboxFolderId);
    }

    /**
     * A confirm-tagged inbox message with both settings off returns false here, so it is neither
     * answered nor, on this ground alone, refetched.
     */
    private static boolean shouldSendDeviceReceipt(Account account, Message message, String inboxFolderId) {
        return isConfirmationFor(message, inboxFolderId) &&
                (account.getSendDeviceReceiveReceipt() || AppSettings.isSendDeviceReceiptEnabled());
    }

    /**
     * Requires the message's parent folder id to equal the inbox id and a non-empty subject before
     * the tag check.
     */
    private static boolean isConfirmationFor(Message message, String inboxFolderId) {
        return message.getParentId().getId().equals(inboxFolderId) &&
                !StringUtils.isNullOrEmpty(message.getSubject()) &&
                isConfirmation(message);
    }

    /**
     * Case-sensitive match of "<confirm>" or "[confirm]" at the very start of the subject:
     * "<confirm> Q3 plan" matches, while "<CONFIRM> Q3 plan" and "Re: <confirm> Q3 plan" do not.
     */
    private static boolean isConfirmation(Message message) {
        return message.getSubject() != null &&
                (message.getSubject().matches("<confirm>.*") || message.getSubject().matches("\\[confirm\\].*"));
    }

    /**
     * Lowercases the subject first, so "<Delivered> x" and "[DELIVERED] x" both match, unlike the
     * case-sensitive isConfirmation.
     */
    private static boolean isDeliveredReportFor(Message message, String inboxFolderId) {
        return message.getParentId().getId().equals(inboxFolderId) &&
                !StringUtils.isNullOrEmpty(message.getSubject()) &&
                (message.getSubject().toLowerCase().matches("<delivered>.*")
                        || message.getSubject().toLowerCase().matches("\\[delivered\\].*"));
    }

    /**
     * Compares the Exchange item class string exactly; a null item class gives false because the
     * literal is the receiver of equals.
     */
    private static boolean isDeliveryReport(Message message) {
        return "REPORT.IPM.Note.DR".equals(message.getItemClass());
    }

    /**
     * Sends an unencrypted plain-text reply to the confirm message's sender, threaded through
     * replyToId and references set to the original internet message id. The body text comes from a
     * string resource filled with the account email, the original subject and a masked device id.
     * The message goes out through SendMessageService as a non-draft.
     */
    private static void sendDeliveryReceipt(Account account, Message message) {
        Context app = SecureEmailApplication.getInstance();
        String androidId = Settings.Secure.getString(SecureEmailApplication.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        // Keeps only the first three and last three characters around "****", so a 16-character id
        // shows 6 of its characters.
        String strippedAndroidId = androidId.substring(0, 3) + "****" +
                androidId.substring(androidId.length() - 3);
        // Cuts the length of "<confirm>" (9 characters) regardless of which tag matched;
        // "[confirm]" is also 9 long, so "[confirm] Report" becomes "<delivered> Report" the same
        // way.
        String deliveryReportSubject = "<delivered>" + message.getSubject().substring("<confirm>".length());
        String bodyText = app.getResources().getString(R.string.delivery_device_message_body,
                account.getEmail(), message.getSubject(), strippedAndroidId);

        JwsMessageInfo content = new JwsMessageInfo();
        content.subject = deliveryReportSubject;
        content.bodyPlain = bodyText;
        // The HTML variant is the plain text with each newline turned into a <br>, though the
        // format is set to PLAIN.
        content.bodyHtml = content.bodyPlain.replaceAll("\\n", "<br>");
        content.mFormat = JwsMessageInfo.MessageFormat.PLAIN;
        content.needToEncrypt = false;
        JwsRecipientInfo recipient = new JwsRecipientInfo();
        recipient.email = message.getFrom().getEmailAddress();
        recipient.name = message.getFrom().getName();
        // Recipients are keyed by email address, so the single sender address is the only entry.
        content.to.put(recipient.email, recipient);
        content.isDraft = false;
        content.replyToId = message.getInternetMessageId();
        content.references = message.getInternetMessageId();

        SendMessageService.send(app, content, account.getUuid(), null, false);
    }

    /**
     * True when any row exists for this account and item id, in any state. syncInbox filters with
     * this, so rows already present, PRESYNCED ones included, are never inserted a second time by
     * inbox sync.
     */
    static boolean existsInDb(Account account, String itemId) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{DatabaseContract.Tables.MessageColumns2.itemId.name()};
            String selection = DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(account.getId()), itemId};

            cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, projection,
                    selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }

            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Marks the sent item matching a read notification by comparing conversationIndex strings
     * within this account's Sent Items folder and sets readReceiptFlags to 3. The update runs
     * immediately rather than in the caller's batch. A null index is only logged.
     */
    private static void markReadReceiptRead(Account account, String conversationIndex) {
        if (conversationIndex != null) {
            String where = DatabaseContract.Tables.MessageColumns2.folderId.name()
                    + " = ? AND " + DatabaseContract.Tables.MessageColumns2.userId.name()
                    + " = ? AND " + DatabaseContract.Tables.MessageColumns2.conversationIndex.name() + " = ?";
            // The stored index uses the Arrays.toString form produced by encodeConversationIndex,
            // so both sides compare identical strings.
            String[] args = new String[]{QueryHelper.getFolderIdByStandard(account, StandardFolder.SENT_ITEMS),
                    String.valueOf(account.getId()), conversationIndex};
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Tables.MessageColumns2.readReceiptFlags.name(),
                    Integer.valueOf(3));
            getResolver().update(SecureEmailContentProvider.messagePreviewUri, values, where, args);
        } else {
            AppLogger.logDebug("setReadReceiptRead", "conversationIndex is null");
        }
    }

    /**
     * Matches this account's Sent Items row whose internetMessageId equals the report's
     * In-Reply-To value and sets deliveryReceiptFlags to 3 right away; the logged count is 0 when
     * no stored sent item matches.
     */
    private static void markDeliveryReceiptDelivered(Account account, String internetMessageId) {
        if (internetMessageId != null) {
            String where = DatabaseContract.Tables.MessageColumns2.folderId.name()
                    + " = ? AND " + DatabaseContract.Tables.MessageColumns2.userId.name()
                    + " = ? AND " + DatabaseContract.Tables.MessageColumns2.internetMessageId.name() + " = ?";
            String[] args = new String[]{QueryHelper.getFolderIdByStandard(account, StandardFolder.SENT_ITEMS),
                    String.valueOf(account.getId()), internetMessageId};
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Tables.MessageColumns2.deliveryReceiptFlags.name(),
                    Integer.valueOf(3));
            int updatedCount = getResolver().update(SecureEmailContentProvider.messagePreviewUri,
                    values, where, args);
            AppLogger.logDebug("setDeliveryReceiptDelivered", "updated " + updatedCount + " item");
        } else {
            AppLogger.logDebug("setDeliveryReceiptDelivered", "itemId is null");
        }
    }

    /**
     * Single-message form of the sync insert path with a caller-supplied retention date and device
     * time. It does not check existsInDb first, and failures inside insertMessageRecord are logged
     * there, leaving an empty batch; applyBatch errors propagate.
     */
    public static void storeMessage(Account account, Message item,
                                    long retentionDate, long deviceReceivedTime) throws RemoteException, OperationApplicationException, ServiceException {
        Context app = SecureEmailApplication.getInstance();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        insertMessageRecord(account, operations, item, retentionDate, deviceReceivedTime);
        app.getContentResolver().applyBatch("com.ixderia.secureemail", operations);
        QueryHelper.deleteTempMessages(account, false);
        notifyChanges(app);
    }

    /**
     * Returns true when the row is missing or the cursor is null; only a stored row whose isRead
     * is not 1 yields false.
     */
    public static boolean isItemRead(Account account, String itemId) {
        String[] projection = new String[]{DatabaseContract.Tables.MessageColumns2.isRead.name()};
        String selection = DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ? AND " +
                DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? ";
        String[] selectionArgs = new String[]{itemId, String.valueOf(account.getId())};
        Cursor cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, projection,
                selection, selectionArgs, null);
        boolean result = true;
        if (cursor != null) {
            result = cursor.moveToFirst() ? 1 == cursor.getInt(cursor.getColumnIndex(DatabaseContract.Tables.MessageColumns2.isRead.name())) : true;
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the largest receivedTime (epoch milliseconds as written by fillMessageValues) among
     * this account's rows in the folder, found by sorting descending and reading the first row; an
     * empty folder or null cursor gives 0.
     */
    public static long getLatestReceivedTime(Account account, String folderId) {
        String[] projection = new String[]{DatabaseContract.Tables.MessageColumns2.receivedTime.name()};
        String selection = DatabaseContract.Tables.MessageColumns2.folderId.name() + " = ? AND " +
                DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? ";
        String[] selectionArgs = new String[]{folderId, String.valueOf(account.getId())};
        Cursor cursor = getResolver()
                .query(SecureEmailContentProvider.messagePreviewUri, projection, selection, selectionArgs,
                        DatabaseContract.Tables.MessageColumns2.receivedTime.name() + " DESC");
        long result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(cursor
                        .getColumnIndex(DatabaseContract.Tables.MessageColumns2.receivedTime.name()));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Changes only the local isRead column, one update operation per id. Operations are flushed
     * every 50 ids with a notify each time: 120 ids give batches of 50, 50 and 20. Exactly 50 ids
     * give one full batch plus an empty final batch and two notifications. A null varargs array
     * does nothing and sends no notification.
     */
    public static void setItemsRead(Account account, boolean isRead, String... itemIds) throws RemoteException, OperationApplicationException, ServiceException {
        if (itemIds != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            String whereClause = DatabaseContract.Tables.MessageColumns2.itemId.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.userId.name() + " = ? ";

            int pos = 0;
            for (String itemId : itemIds) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(SecureEmailContentProvider.messagePreviewUri);
                builder.withSelection(whereClause, new String[]{itemId, String.valueOf(account.getId())});
                builder.withValue(DatabaseContract.Tables.MessageColumns2.isRead.name(), isRead ? 1 : 0);
                operations.add(builder.build());

                pos++;
                if (pos >= 50) {
                    pos = 0;
                    getResolver().applyBatch("com.ixderia.secureemail", operations);
                    operations.clear();
                    notifyChanges(SecureEmailApplication.getInstance());
                }
            }

            getResolver().applyBatch("com.ixderia.secureemail", operations);
            notifyChanges(SecureEmailApplication.getInstance());
        }
    }

    /**
     * Queues two inserts: the preview row, then a body row whose messageId is back-referenced to
     * the preview insert. Receipt flag updates on sent items, attachment rows, conversation rows
     * and recipient counts are written immediately, outside the batch. Any exception is logged and
     * the method returns false.
     */
    private static boolean insertMessageRecord(Account account,
                                               ArrayList<ContentProviderOperation> operations, Message item, long retentionDate, long deviceReceivedTime) {
        boolean isNewMessage = false;
        if (item != null) {
            try {
                // Stores the index as Arrays.toString of the decoded bytes, so bytes {1, -2}
                // become "[1, -2]".
                String conversationIndex = encodeConversationIndex(item.getConversationIndex());
                // A read notification updates the matching sent item; a delivery report updates
                // the sent item named by its In-Reply-To header. Both are still stored as ordinary
                // rows below.
                if ("REPORT.IPM.Note.IPNRN".equals(item.getItemClass())) {
                    markReadReceiptRead(account, conversationIndex);
                } else if (isDeliveryReport(item)) {
                    markDeliveryReceiptDelivered(account, item.getInReplyTo());
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(SecureEmailContentProvider.messagePreviewUri);

                builder.withValue(DatabaseContract.Tables.MessageColumns2.itemId.name(), item.getItemId().getId());
                builder.withValue(DatabaseContract.Tables.MessageColumns2.userId.name(), account.getId());

                fillMessageValues(account, builder, item, conversationIndex, retentionDate, false, deviceReceivedTime);

                List<AttachmentInfo> itemAttachments = item.getAttachments();
                // Attachment rows are inserted here directly, so they exist even if the queued
                // batch is never applied.
                QueryHelper.insertAttachments(account.getId(), item.getItemId().getId(), itemAttachments);

                operations.add(builder.build());

                builder = ContentProviderOperation
                        .newInsert(SecureEmailContentProvider.messageBodyUri);
                // operations.size() - 1 is the index of the preview insert just added, so when the
                // batch runs the body row receives that new row id; this only resolves inside the
                // same applyBatch call.
                builder.withValueBackReference(DatabaseContract.Tables.MessageBodyColumn.messageId.name(), operations.size() - 1);

                fillMessageRecipients(builder, item);

                operations.add(builder.build());

                // New means unread on the server at sync time.
                isNewMessage = !item.isRead();

            } catch (Exception e) {
                AppLogger.logError(e);
            }
        }

        return isNewMessage;
    }

    private static void incrementRecipientCount(Account account, String recipientEmail) {
        if (!StringUtils.isNullOrEmpty(recipientEmail)
                && recipientEmail.matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) {
            String userId = String.valueOf(account.getId());
            String where = DatabaseContract.Tables.RecipientCountColumns.userId.name() + " = ? AND " +
                    DatabaseContract.Tables.RecipientCountColumns.recipient.name() + " = ?";
            String[] whereArgs = new String[]{userId, recipientEmail};
            String[] projection = new String[]{DatabaseContract.Tables.RecipientCountColumns.count.name()};
            Cursor cursor = getResolver().query(SecureEmailContentProvider.emailAutosuggestUri,
                    projection, where, whereArgs, null);
            ContentValues values = new ContentValues();
            if (cursor != null) {

                int count;
                if (cursor.moveToNext()) {
                    count = 1 + cursor.getInt(cursor
                            .getColumnIndex(DatabaseContract.Tables.RecipientCountColumns.count.name()));

                    values.put(DatabaseContract.Tables.RecipientCountColumns.count.name(), count);
                    getResolver().update(SecureEmailContentProvider.emailAutosuggestUri,
                            values, where, whereArgs);
                } else {
                    count = 1;
                    values.put(DatabaseContract.Tables.RecipientCountColumns.userId.name(), userId);
                    values.put(DatabaseContract.Tables.RecipientCountColumns.recipient.name(), recipientEmail);
                    values.put(DatabaseContract.Tables.RecipientCountColumns.count.name(), count);
                    getResolver().insert(SecureEmailContentProvider.emailAutosuggestUri, values);
                }

                cursor.close();
            }
        }
    }

    private static void updateRecipientCounts(Account account, Message message) {
        List<String> recipients = StreamSupport.stream(collectRecipientEmails(message))
                .distinct()
                .collect(Collectors.toList());
        if (!recipients.isEmpty()) {
            Map<String, Integer> counts = queryRecipientCounts(account, recipients);
            String where = DatabaseContract.Tables.RecipientCountColumns.userId.name() + " = ? AND " +
                    DatabaseContract.Tables.RecipientCountColumns.recipient.name() + " = ?";
            String userId = String.valueOf(account.getId());

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (String recipientEmail : recipients) {
                ContentProviderOperation.Builder builder;
                if (counts.containsKey(recipientEmail)) {
                    builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.emailAutosuggestUri);
                    builder.withSelection(where, new String[]{userId, recipientEmail});
                    builder.withValue(DatabaseContract.Tables.RecipientCountColumns.count.name(), counts.get(recipientEmail) + 1);
                } else {
                    builder = ContentProviderOperation.newInsert(SecureEmailContentProvider.emailAutosuggestUri);
                    builder.withValue(DatabaseContract.Tables.RecipientCountColumns.userId.name(), userId);
                    builder.withValue(DatabaseContract.Tables.RecipientCountColumns.recipient.name(), recipientEmail);
                    builder.withValue(DatabaseContract.Tables.RecipientCountColumns.count.name(), 1);
                }

                operations.add(builder.build());
            }

            try {
                getResolver().applyBatch("com.ixderia.secureemail", operations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one selection with a placeholder per address: two addresses give "userId = ? AND
     * (recipient = ? OR recipient = ? )" with args [id, a, b]. The map is keyed by the stored
     * recipient value; addresses with no row are absent. An empty list returns an empty map
     * without querying.
     */
    private static Map<String, Integer> queryRecipientCounts(Account account, List<String> list) {
        Map<String, Integer> result = new HashMap<>();
        if (!list.isEmpty()) {
            String where = DatabaseContract.Tables.RecipientCountColumns.userId.name() + " = ? AND (";
            List<String> whereArgsList = new ArrayList<>();
            whereArgsList.add(String.valueOf(account.getId()));

            for (int i = 0; i < list.size(); i++) {
                if (i > 0) where += " OR ";
                where += DatabaseContract.Tables.RecipientCountColumns.recipient.name() + " = ? ";
                whereArgsList.add(list.get(i));
            }
            where += ")";

            String[] whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
            String[] projection = new String[]{DatabaseContract.Tables.RecipientCountColumns.recipient.name(),
                    DatabaseContract.Tables.RecipientCountColumns.count.name()};

            Cursor cursor = getResolver().query(SecureEmailContentProvider.emailAutosuggestUri,
                    projection, where, whereArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int recipientInd = cursor.getColumnIndex(DatabaseContract.Tables.RecipientCountColumns.recipient.name());
                    int countInd = cursor.getColumnIndex(DatabaseContract.Tables.RecipientCountColumns.count.name());

                    do {
                        result.put(cursor.getString(recipientInd), cursor.getInt(countInd));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return result;
    }

    /**
     * Gathers To, then Cc, then Bcc addresses in that order, skipping null or empty ones and
     * keeping duplicates for the caller to remove.
     */
    private static List<String> collectRecipientEmails(Message message) {
        List<String> recipients = new ArrayList<>();
        for (Mailbox toRecipient : message.getToRecipients()) {
            if (!StringUtils.isNullOrEmpty(toRecipient.getEmailAddress())) {
                recipients.add(toRecipient.getEmailAddress());
            }
        }

        for (Mailbox ccRecipient : message.getCcRecipients()) {
            if (!StringUtils.isNullOrEmpty(ccRecipient.getEmailAddress())) {
                recipients.add(ccRecipient.getEmailAddress());
            }
        }

        for (Mailbox bccRecipient : message.getBccRecipients()) {
            if (!StringUtils.isNullOrEmpty(bccRecipient.getEmailAddress())) {
                recipients.add(bccRecipient.getEmailAddress());
            }
        }

        return recipients;
    }

    /**
     * Exactly one new message shows a notification with the contact name resolved through
     * MailboxDataCache, the subject and the item and folder ids; more than one only adds the
     * count. syncInbox sets lastNewMessage whenever the count is positive.
     */
    private static void notifyNewMessages(Account account, int newMessages, Message lastNewMessage) {
        if (newMessages > 0) {
            NotificationController controller = SecureEmailApplication.getNotificationController(account.getUuid());
            if (newMessages == 1) {
                controller.showNewMessage(
                        MailboxDataCache.getInstance(account).getContactName(
                                lastNewMessage.getFrom().getEmailAddress(), lastNewMessage.getFrom().getName()),
                        lastNewMessage.getSubject(),
                        lastNewMessage.getItemId().getId(),
                        lastNewMessage.getParentId().getId()
                );
            } else {
                controller.addUnread(newMessages);
            }
        }
    }

    /**
     * Reads full rows from messageUri for this account in the CACHED state and builds a
     * JwsMessageInfo from each. Attachments are queried per message only when attachmentsCount is
     * above zero. A null cursor gives an empty list.
     */
    public static List<JwsMessageInfo> getCachedMessages(Account account) {
        Cursor cursor = null;
        List<JwsMessageInfo> result;
        try {
            String selection = DatabaseContract.Tables.MessageColumns2.state.name() + " = ? AND " +
                    DatabaseContract.Tables.MessageColumns2.userId.name() + " = ?";
            String[] selectionArgs = new String[]{SystemFolders.MessageState.CACHED.name(),
                    String.valueOf(account.getId())};

            cursor = getResolver().query(SecureEmailContentProvider.messageUri, null, selection,
                    selectionArgs, null);

            result = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JwsMessageInfo info = JwsMessageInfo.buildFromCursor(cursor);

                    if (info.attachmentsCount > 0) {
                        info.attachments = getAttachments(info.itemId, account.getId());
                    }

                    result.add(info);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Arguments go in selection order, account id then message item id. Returns null, not an empty
     * list, when the query yields a null cursor.
     */
    public static ArrayList<JwsAttachmentInfo> getAttachments(String mItemId, long id) {
        ArrayList<JwsAttachmentInfo> result = null;
        String where = "" +
                DatabaseContract.Tables.AttachmentColumns.userId.name() + " = ? AND " +
                DatabaseContract.Tables.AttachmentColumns.messageId.name() + " = ? ";
        String[] args = new String[]{String.valueOf(id), mItemId};
        Cursor cursor = getResolver()
                .query(SecureEmailContentProvider.attachmentUri, null, where, args, null);
        if (cursor != null) {
            result = JwsAttachmentInfo.buildArrayFromCursorCache(cursor);
            cursor.close();
        }
        return result;
    }

    /**
     * Decodes the base64 input into bytes and renders them with Arrays.toString, for example "[0,
     * 1, 2]"; invalid characters throw from base64Value.
     */
    private static String encodeConversationIndex(String encoded) {
        return Arrays.toString(decodeBase64ToBytes(encoded));
    }

    /**
     * Update counterpart of insertMessageRecord. It passes update=true so receipt flags are left
     * unchanged, null conversationIndex so that column is kept, and -1 times so no device time is
     * written. The body row is matched through a row id looked up now, since an update cannot
     * back-reference. Attachment rows are replaced only when the message reports attachments;
     * otherwise existing ones stay. Errors are logged and partially built operations may remain in
     * the list.
     */
    protected static void buildMessageOperations(ArrayList<ContentProviderOperation> operations,
                                                 Account account, Message message) {
        if (message != null) {
            try {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(SecureEmailContentProvider.messagePreviewUri);
                builder.withSelection(DatabaseContract.Tables.MessageColumns2.itemId.name() +
                                " = ? AND " + DatabaseContract.Tables.MessageColumns2.userId.name() +
                                " = ? ",
                        new String[]{message.getItemId().getId(), String.valueOf(account.getId())});

                fillMessageValues(account, builder, message, null, -1, true, -1);

                if (message.hasAttachments()) {
                    List<AttachmentInfo> attachments = message.getAttachments();
                    QueryHelper.deleteAttachments(account.getId(), message.getItemId().getId());

                    QueryHelper.insertAttachments(account.getId(), message.getItemId().getId(), attachments);
                }

                operations.add(builder.build());

                // Looked up before the batch runs, so the preview row must already exist for the
                // body update to match anything.
                long messageRowId = QueryHelper.getMessageRowId(message.getItemId().getId());

                builder = ContentProviderOperation
                        .newUpdate(SecureEmailContentProvider.messageBodyUri);
                builder.withSelection(DatabaseContract.Tables.MessageBodyColumn.messageId.name() + " = ?",
                        new String[]{String.valueOf(messageRowId)});

                fillMessageRecipients(builder, message);

                operations.add(builder.build());

            } catch (Exception e) {
                AppLogger.logError(e);
            }
        }
    }

    /**
     * Finds or creates the conversation row for a message, keyed by normalized subject
     * (conversation topic preferred over subject) and a conversation key. The order is: exact
     * subject and key match reuses that row; otherwise a row with the same subject but another key
     * is reused only when the message has an In-Reply-To value, else a new row is inserted;
     * otherwise a new row is inserted. So a reply with a new key joins the existing "Budget" row,
     * while a fresh "Budget" without In-Reply-To gets its own row.
     */
    private static int getOrCreateConversationId(long accountId, Message message) {
        String subject = StringUtils.isNullOrEmpty(message.getConversationTopic())
                ? message.getSubject() : message.getConversationTopic();

        Context app = SecureEmailApplication.getInstance();
        subject = normalizeSubject(subject);
        String conversationId = message.getConversationId().getId();

        // When the extended conversation-subject property is present, its value replaces the
        // server conversation id as the key.
        ExtendedProperty property = message.getExtendedProperty(PropertySets
                .ConversationSubjectProperty.conversationSubjectName);
        if (property != null) {
            conversationId = property.getValue();
        }

        Cursor existingConvCursor = app.getContentResolver().query(SecureEmailContentProvider.conversationUri, null,
                DatabaseContract.Tables.MessageColumns.cleanSubject.name() + " = ? AND " +
                        DatabaseContract.Tables.MessageColumns.userId.name() + " = ? AND " +
                        DatabaseContract.Tables.MessageColumns.conversationId.name() + " <> ?",
                new String[]{subject, String.valueOf(accountId), String.valueOf(conversationId)}, null);

        Cursor conversationCursor = app.getContentResolver().query(SecureEmailContentProvider.conversationUri, null,
                DatabaseContract.Tables.MessageColumns.cleanSubject.name() + " = ? AND " +
                        DatabaseContract.Tables.MessageColumns.userId.name() + " = ? AND " +
                        DatabaseContract.Tables.MessageColumns.conversationId.name() + " = ?",
                new String[]{subject, String.valueOf(accountId), String.valueOf(conversationId)}, null);

        int conversationRowId;

        // An exact match wins even when rows with the same subject but other keys also exist.
        if (conversationCursor != null && conversationCursor.moveToFirst()) {
            conversationRowId = conversationCursor.getInt(conversationCursor.getColumnIndex(DatabaseContract
                    .Tables.MessageColumns._id.name()));
        } else if (existingConvCursor != null && existingConvCursor.moveToFirst()) {
            conversationRowId = existingConvCursor.getInt(existingConvCursor.getColumnIndex(DatabaseContract
                    .Tables.MessageColumns._id.name()));
            String checkConvId = existingConvCursor.getString(existingConvCursor
                    .getColumnIndex(DatabaseContract.Tables.MessageColumns.conversationId.name()));

            if (!conversationId.equals(checkConvId)) {
                if (StringUtils.isNullOrEmpty(message.getInReplyTo())) {
                    conversationRowId = insertConversation(accountId, app, subject, conversationId);
                }
            }
        } else {
            conversationRowId = insertConversation(accountId, app, subject, conversationId);
        }

        if (existingConvCursor != null) {
            existingConvCursor.close();
        }

        if (conversationCursor != null) {
            conversationCursor.close();
        }

        return conversationRowId;
    }

    /**
     * Inserts a conversation row and returns its id parsed from the last path segment of the
     * returned Uri, or -1 when the provider returns null.
     */
    private static int insertConversation(long accountId, Context app, String subject, String conversationId) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Tables.MessageColumns.userId.name(), accountId);
        values.put(DatabaseContract.Tables.MessageColumns.cleanSubject.name(), subject);
        values.put(DatabaseContract.Tables.MessageColumns.conversationId.name(), conversationId);

        Uri conversationUri = app.getContentResolver().insert(SecureEmailContentProvider.conversationUri, values);
        return conversationUri != null ? Integer.parseInt(conversationUri.getLastPathSegment()) : -1;
    }

    /**
     * Strips leading "re:", "fwd:", "read:", "<confirm>", "[confirm]" and "<delivered>" prefixes
     * case-insensitively, repeating until none remains, and returns the rest in its original case.
     * "RE: Fwd: <confirm> Budget" becomes "Budget". Prefixes such as "fw:" or "[delivered]" are
     * not stripped. Null or empty input returns "".
     */
    @SuppressLint("DefaultLocale")
    public static String normalizeSubject(String subject) {
        if (StringUtils.isNullOrEmpty(subject)) {
            return "";
        }

        // The lowercase copy is used for matching while the same number of characters is cut from
        // the original, keeping both strings aligned.
        String normalizedSubj = subject.toLowerCase();
        boolean searchFinished = false;
        String originalSubject = subject;
        while (!searchFinished) {
            searchFinished = true;

            normalizedSubj = normalizedSubj.trim();
            originalSubject = originalSubject.trim();

            if (normalizedSubj.startsWith("re:")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(3);
                normalizedSubj = normalizedSubj.substring(3);
            } else if (normalizedSubj.startsWith("fwd:")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(4);
                normalizedSubj = normalizedSubj.substring(4);
            } else if (normalizedSubj.startsWith("read:")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(5);
                normalizedSubj = normalizedSubj.substring(5);
            } else if (normalizedSubj.startsWith("<confirm>")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(9).trim();
                normalizedSubj = normalizedSubj.substring(9).trim();
            } else if (normalizedSubj.startsWith("[confirm]")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(9).trim();
                normalizedSubj = normalizedSubj.substring(9).trim();
            } else if (normalizedSubj.startsWith("<delivered>")) {
                searchFinished = false;
                originalSubject = originalSubject.substring(11).trim();
                normalizedSubj = normalizedSubj.substring(11).trim();
            }
        }

        return originalSubject;
    }

    /**
     * Reduces an HTML body to trimmed plain text. When both body tags are present only the "<body"
     * to "</body>" span is kept. Style blocks, images and anchor tags are removed while link text
     * stays. Div-based markup gets its closing divs followed by a carriage return turned into line
     * breaks. Html.fromHtml then produces the text. Null or empty input returns "".
     */
    public static String htmlToText(String html) {
        if (StringUtils.isNullOrEmpty(html)) {
            return "";
        }

        if (html.contains("<body") && html.contains("</body>")) {
            // The end index adds 7, the length of "</body>", so the closing tag itself is kept in
            // the span.
            html = html.substring(html.indexOf("<body"),
                    html.indexOf("</body>") + 7);
        }

        // The first pattern removes whole style elements; the second removes any opening style tag
        // left without a matching close.
        html = html.replaceAll("<style[\\s\\S]*?/style>", "");
        html = html.replaceAll("<style[\\s\\S]*?>", "");
        if (html.contains("<div>") && html.contains("</div>")) {
            html = html.replaceAll("<div[\\s\\S]*?>", "");
            html = html.replaceAll("<br>\\r\\r", "");
            html = html.replaceAll("</div>\\r", "<br>");
        }
        html = html.replaceAll("<img[\\s\\S]*?>", "");
        html = html.replaceAll("<a[\\s\\S]*?>", "");
        html = html.replaceAll("</a[\\s\\S]*?>", "");

        Spanned spanned = Html.fromHtml(html);
        String result = spanned.toString().trim();

        return result;
    }

    /**
     * Renders "Name <email>" for one mailbox and "" for null.
     */
    public static String formatMailbox(Mailbox mailbox) {
        return mailbox == null ? "" : mailbox.getName() + " <" + mailbox.getEmailAddress() + ">";
    }

    public static String formatMailboxes(List<Mailbox> mailboxes) {
        if (mailboxes == null || mailboxes.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mailboxes.size(); i++) {
                if (i != 0) sb.append("\n");
                sb.append(formatMailbox(mailboxes.get(i)));
            }

            return sb.toString();
        }
    }

    /**
     * Adds the preview-row columns shared by insert and update. Whether a body is present decides
     * the row state: SYNCED with a preview, or PRESYNCED with an empty preview. It can write
     * outside the batch through conversation lookup and recipient counting. Receipt flags are set
     * only when update is false.
     */
    private static void fillMessageValues(Account account,
                                          ContentProviderOperation.Builder builder, Message message, String conversationIndex,
                                          long retentionDate, boolean update, long deviceReceivedTime) throws ServiceException,
            RemoteException, OperationApplicationException {

        if (isNotNull(message.getSubject())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.subject.name(), message.getSubject());
        }

        // The standard folder of the message's parent decides which receipt flag values are
        // written below.
        StandardFolder standardFolder = QueryHelper.getStandardFolder(account.getId(),
                message.getParentId().getId());
        // A conversation row is looked up or created only when the server supplies a non-empty
        // conversation id.
        if (message.getConversationId() != null && !StringUtils.isNullOrEmpty(message.getConversationId().getId())) {
            long conversationId = getOrCreateConversationId(account.getId(), message);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.conversationId.name(), conversationId);
        }

        String messagePreview = "";

        String recipientEmailAddress;

        // Receipt flags: 1 = requested (sent items), 4 = pending (received), 0 = none
        if (StandardFolder.SENT_ITEMS.equals(standardFolder) && !update) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.readReceiptFlags.name(),
                    message.isReadReceiptRequested() ? 1 : 0);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deliveryReceiptFlags.name(),
                    message.isDeliveryReceiptRequested() ? 1 : 0);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deviceDeliveryReceiptFlags.name(),
                    isConfirmation(message) ? 1 : 0);
        } else if (!update) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.readReceiptFlags.name(),
                    message.isReadReceiptRequested() ? 4 : 0);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deliveryReceiptFlags.name(),
                    message.isDeliveryReceiptRequested() ? 4 : 0);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deviceDeliveryReceiptFlags.name(),
                    isConfirmation(message) ? 4 : 0);
        }

        // The preview is the first 50 characters of the body text, after HTML conversion when
        // needed, then trimmed; a 120-character body keeps characters 0 to 49, and trimming can
        // leave fewer.
        if (isNotNull(message.getBody())) {
            Body body = message.getBody();
            if (body.getType() == BodyType.HTML) {
                String htmlToText = htmlToText(body.getText());
                if (!StringUtils.isNullOrEmpty(htmlToText)) {
                    messagePreview = htmlToText.substring(0, Math.min(50, htmlToText.length())).trim();
                }
            } else {
                messagePreview = body.getText();
                if (!StringUtils.isNullOrEmpty(messagePreview)) {
                    messagePreview = messagePreview.substring(0, Math.min(50, messagePreview.length())).trim();
                }
            }

            builder.withValue(DatabaseContract.Tables.MessageColumns2.preview.name(), messagePreview);
            builder.withValue(DatabaseContract.Tables.MessageColumns2.state.name(),
                    SystemFolders.MessageState.SYNCED.name());

            // A message sent from the account's own address counts all its recipients; any other
            // message counts its sender. Messages whose subject starts with "<delivered>"
            // (case-sensitive) are not counted. This also runs on the update path, so each save of
            // a message with a body counts again.
            if (isNotNull(message.getFrom())) {
                recipientEmailAddress = message.getFrom().getEmailAddress();
                boolean messageIsDeliveryReceipt = !StringUtils.isNullOrEmpty(message.getSubject()) &&
                        message.getSubject().matches("<delivered>.*");
                if (!messageIsDeliveryReceipt) {
                    if (account.getEmail().equals(recipientEmailAddress)) {
                        updateRecipientCounts(account, message);
                    } else {
                        incrementRecipientCount(account, recipientEmailAddress);
                    }
                }
            }
        } else {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.preview.name(), "");
            builder.withValue(DatabaseContract.Tables.MessageColumns2.state.name(),
                    SystemFolders.MessageState.PRESYNCED.name());
        }

        if (isNotNull(conversationIndex)) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.conversationIndex.name(), conversationIndex);
        }

        if (isNotNull(message.getSentTime())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.sentTime.name(),
                    message.getSentTime().getTime());
        }

        if (isNotNull(message.getReceivedTime())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.receivedTime.name(),
                    message.getReceivedTime().getTime());
        }

        // Only positive device times are written; the update path passes -1, keeping the stored
        // value.
        if (deviceReceivedTime > 0) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.deviceReceivedTime.name(),
                    deviceReceivedTime);
        }

        // Draft and read state are written on every insert and update as 1 or 0.
        builder.withValue(DatabaseContract.Tables.MessageColumns2.isDraft.name(),
                message.isDraft() ? 1 : 0);

        builder.withValue(DatabaseContract.Tables.MessageColumns2.isRead.name(), message.isRead() ? 1 : 0);

        if (isNotNull(message.getParentId())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.folderId.name(),
                    message.getParentId().getId());
        }

        // Flag icon, flag and importance are only logged and never stored.
        if (isNotNull(message.getFlagIcon())) {
            AppLogger.logDebug("getFlagIcon", message.getFlagIcon().name());
        }

        if (isNotNull(message.getFlag())) {
            AppLogger.logDebug("getFlag", message.getFlag().toString());
        }

        if (isNotNull(message.getImportance())) {
            AppLogger.logDebug("getImportance", message.getImportance().name());
        }

        if (isNotNull(message.getInternetMessageId())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.internetMessageId.name(),
                    message.getInternetMessageId());
        }

        // Counts attachments that are not ItemAttachmentInfo; two files plus one attached item
        // give 2. A null attachment list stores 0.
        if (isNotNull(message.getAttachments())) {
            int att = 0;
            for (AttachmentInfo attachment : message.getAttachments())
                if (!(attachment instanceof ItemAttachmentInfo)) {
                    att++;
                }
            builder.withValue(DatabaseContract.Tables.MessageColumns2.attachmentsCount.name(), att);
        } else {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.attachmentsCount.name(),
                    0);
        }

        if (isNotNull(message.getFrom())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.fromRecipient.name(),
                    formatMailbox(message.getFrom()));
        }

        // Falls back to the server's display-to string when the formatted list is blank.
        if (isNotNull(message.getToRecipients())) {
            String recipients = formatMailboxes(message.getToRecipients());
            if (StringUtils.isNullOrEmpty(recipients.trim())) {
                recipients = message.getDisplayTo();
            }
            builder.withValue(DatabaseContract.Tables.MessageColumns2.toRecipients.name(),
                    recipients);
        }

        // May contact the server when a category name is not known locally.
        if (isNotNull(message.getCategories())) {
            builder.withValue(DatabaseContract.Tables.MessageColumns2.categories.name(),
                    buildCategoriesString(account, message.getCategories()));
        }
    }

    /**
     * Fills body-row columns: Cc, Bcc, retention date and body text. An HTML body is stored raw
     * together with its htmlToText conversion; a plain body is stored only when non-empty. With no
     * body both text columns are set to "", so on the update path a message fetched without a body
     * clears the stored text.
     */
    private static void fillMessageRecipients(ContentProviderOperation.Builder builder, Message message)
            throws ServiceException, RemoteException, OperationApplicationException {
        if (isNotNull(message.getCcRecipients())) {
            builder.withValue(DatabaseContract.Tables.MessageBodyColumn.ccRecipients.name(),
                    formatMailboxes(message.getCcRecipients()));
        }

        if (isNotNull(message.getBccRecipients())) {
            builder.withValue(DatabaseContract.Tables.MessageBodyColumn.bccRecipients.name(),
                    formatMailboxes(message.getBccRecipients()));
        }

        if (isNotNull(message.getRetentionDate())) {
            builder.withValue(DatabaseContract.Tables.MessageBodyColumn.retentionDate.name(),
                    message.getRetentionDate().getTime());
        }

        if (isNotNull(message.getBody())) {
            if (message.getBody().getType() == BodyType.HTML) {
                builder.withValue(DatabaseContract.Tables.MessageBodyColumn.htmlText.name(),
                        message.getBody().getText());
                String text = htmlToText(message.getBody().getText());
                builder.withValue(DatabaseContract.Tables.MessageBodyColumn.plainText.name(), text);
            } else if (!StringUtils.isNullOrEmpty(message.getBody().getText())) {
                builder.withValue(DatabaseContract.Tables.MessageBodyColumn.plainText.name(),
                        message.getBody().getText());
            }
        } else {
            builder.withValue(DatabaseContract.Tables.MessageBodyColumn.htmlText.name(), "");
            builder.withValue(DatabaseContract.Tables.MessageBodyColumn.plainText.name(), "");
        }
    }

    private static boolean isNotNull(Object item) {
        return item != null;
    }

    // Items of the inbox listing that are not stored yet
    static boolean isNewItem(Account account, Item item) {
        return !existsInDb(account, item.getItemId().getId());
    }

    // Newest created first
    static int compareNewestFirst(Item first, Item second) {
        return second.getCreatedTime().compareTo(first.getCreatedTime());
    }

    /**
     * Resolves category names to local ids by exact, case-sensitive name match, reloading the
     * local category list for each name. An unknown non-empty name triggers a server fetch of the
     * category list with a pinned request server version, a local sync through
     * QueryHelper.syncCategories, and a second lookup; a name still unknown is left out silently.
     * Server errors propagate to the caller.
     */
    public static String buildCategoriesString(Account account, List<String> categoryNames)
            throws ServiceException, RemoteException, OperationApplicationException {
        StringBuilder categories = new StringBuilder();
        // Ids are written between commas, e.g. ids 3 and 7 give ",3,7,", and an empty list gives
        // ",". buildSearchClause looks for an id with LIKE "%,id,%" against this form.
        categories.append(",");
        for (String name : categoryNames) {
            boolean categoryFound = false;
            for (JwsCategory cat : CategoryUtil.loadCategories(account)) {
                if (cat.name.equals(name)) {
                    categories.append(cat.id).append(",");
                    categoryFound = true;
                    break;
                }
            }
            // Unknown category: refresh the category list from the server and look again
            if (!categoryFound && !StringUtils.isNullOrEmpty(name)) {
                Service service = account.makeExchangeService();
                service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
                QueryHelper.syncCategories(service.getCategoryList().getCategories(), account);

                for (JwsCategory cat : CategoryUtil.loadCategories(account)) {
                    if (cat.name.equals(name)) {
                        categories.append(cat.id).append(",");
                        break;
                    }
                }
            }
        }
        return categories.toString();
    }

    /**
     * Always the application-wide resolver, so these helpers work without a caller-supplied
     * Context.
     */
    private static ContentResolver getResolver() {
        return SecureEmailApplication.getInstance().getContentResolver();
    }

    /**
     * Sends the local items-changed broadcast and notifies observers of the message, message
     * preview and message list URIs; observers of other URIs such as bodies or attachments are not
     * notified here.
     */
    private static void notifyChanges(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name()));
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(SecureEmailContentProvider.messageUri, null);
        contentResolver.notifyChange(SecureEmailContentProvider.messagePreviewUri, null);
        contentResolver.notifyChange(SecureEmailContentProvider.messagesListUri, null);
    }

    /**
     * Collects decoded bytes in memory; an IOException is rethrown as an unchecked
     * RuntimeException without the cause, and bad characters throw from base64Value.
     */
    static byte[] decodeBase64ToBytes(String src) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            decodeBase64(src, out);
        } catch (IOException ioe) {
            throw new RuntimeException();
        }
        return (out.toByteArray());
    }

    /**
     * Decodes standard base64 four characters at a time into three bytes, skipping characters at
     * or below space only between groups. A '=' in the third position writes one byte and stops;
     * in the fourth it writes two and stops. "AAEC" gives values 0, 0, 4, 2, combined to 258,
     * written as bytes 0, 1, 2. A group cut short by the end of the string throws
     * StringIndexOutOfBoundsException.
     */
    public static void decodeBase64(String s, OutputStream out) throws IOException {
        int index = 0;
        int length = s.length();
        int value;
        LOOP:
        while (index < length) {
            int c = s.charAt(index + 0);
            if (c <= ' ') {
                index++;
                continue;
            }
            int d1 = base64Value(s.charAt(index + 0));
            int d2 = base64Value(s.charAt(index + 1));
            int d3 = base64Value(s.charAt(index + 2));
            int d4 = base64Value(s.charAt(index + 3));
            // Packs the four 6-bit values into one 24-bit number, d1 highest; the shifts by 16, 8
            // and 0 below take its three bytes in order.
            int eee = (d1 << 18) + (d2 << 12) + (d3 << 6) + d4;
            value = (eee >> 16) & 0xFF;
            out.write(value);
            if (s.charAt(index + 2) == '=')
                break LOOP;
            value = (eee >> 8) & 0xFF;
            out.write(value);
            if (s.charAt(index + 3) == '=')
                break LOOP;
            value = eee & 0xFF;
            out.write(value);

            index += 4;
        }
    }

    /**
     * Maps the standard base64 alphabet: 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61, '+'
     * to 62 and '/' to 63. '=' maps to 0 so a padded group still decodes; any other character,
     * including the URL-safe '-' and '_', throws.
     */
    static int base64Value(char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A' + 0;
        if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 26;
        if (ch >= '0' && ch <= '9')
            return ch - '0' + 26 + 26;
        switch (ch) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + ch);
        }
    }

    public static int countMessages(Context context, long receivedBefore, String filter, String toSelect) {
        // filter is wrapped in parentheses, and toSelect is appended as is, so it must bring its
        // own connector, like the " AND (" from buildSearchClause. receivedTime is compared
        // up to and including receivedBefore.
        String where = "( " + filter + " ) AND " + DatabaseContract.Tables.MessageColumns2.receivedTime.name() + " <= ? ";
        where = !StringUtils.isNullOrEmpty(toSelect) ? where + toSelect : where;
        String[] whereArgs = new String[]{String.valueOf(receivedBefore)};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.messagePreviewUri,
                new String[]{"COUNT (*)"}, where, whereArgs, null);
        // An empty result gives 0; COUNT (*) normally returns exactly one row.
        int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * Returns "" for empty search text, otherwise " AND ( subject LIKE x OR fromRecipient LIKE x
     * OR preview LIKE x ... )" for appending to another selection. sqlEscapeString quotes the
     * pattern and doubles single quotes, but '%' and '_' typed by the user still act as wildcards.
     * Category names are matched by case-insensitive substring: searching "red" with categories 3
     * "Red" and 5 "Tired" adds clauses for both ids 3 and 5.
     */
    public static String buildSearchClause(String searchTxt, Map<Integer, JwsCategory> listedCat) {
        String result = "";

        if (!StringUtils.isNullOrEmpty(searchTxt)) {
            String textParam = DatabaseUtils.sqlEscapeString("%" + searchTxt + "%");
            result = " AND (";
            result += DatabaseContract.Tables.MessageColumns2.subject.name() + " LIKE " + textParam +
                    " OR " + DatabaseContract.Tables.MessageColumns2.fromRecipient.name() +
                    " LIKE " + textParam + " OR " +
                    DatabaseContract.Tables.MessageColumns2.preview.name() + " LIKE " + textParam;

            if (listedCat != null && listedCat.size() > 0) {
                for (Map.Entry<Integer, JwsCategory> cat : listedCat.entrySet()) {
                    if (cat.getValue().name.toLowerCase().contains(searchTxt.toLowerCase())) {
                        result += " OR ";
                        result += DatabaseContract.Tables.MessageColumns2.categories.name() + " LIKE " + DatabaseUtils.sqlEscapeString("%," + cat.getKey() + ",%");
                    }
                }
            }

            result += " )";
        }
        return result;
    }

    /**
     * Counts this account's preview rows in the conversation in every state, DELETED included; the
     * numeric ids are concatenated directly into the selection.
     */
    public static int countConversationMessages(Context context, long conversationId, long accountId) {
        String where = DatabaseContract.Tables.MessageColumns2.userId.name() + " = " + accountId +
                " AND " + DatabaseContract.Tables.MessageColumns2.conversationId.name() + " = " + conversationId;
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.messagePreviewUri,
                new String[]{"COUNT (*)"}, where, null, null);
        int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * Selects this account's rows that are not DELETED and lie in the Inbox, Sent Items or Drafts
     * folder. Each folder id is resolved by a subquery on the FOLDER table by standard folder name
     * and account, so a folder with no stored FOLDER row contributes no matches.
     */
    public static String buildVisibleItemsSelection(long accountId) {
        String where = DatabaseContract.Tables.MessageColumns2.state.name() + " <> \"" + SystemFolders.MessageState.DELETED.name() + "\" AND " +
                DatabaseContract.Tables.MessageColumns2.userId.name() + " = " + accountId +
                " AND (" + DatabaseContract.Tables.MessageColumns2.folderId.name() + " = ( SELECT "
                + DatabaseContract.Tables.FolderColumn.folderId.name() + " FROM "
                + DatabaseContract.Tables.Table.FOLDER.name() + " WHERE "
                + DatabaseContract.Tables.FolderColumn.standardFolderName.name() + " = '"
                + StandardFolder.INBOX.name() + "' AND "
                + DatabaseContract.Tables.FolderColumn.userId + " = '" + accountId + "')"
                + " OR " + DatabaseContract.Tables.MessageColumns2.folderId.name() + " = ( SELECT "
                + DatabaseContract.Tables.FolderColumn.folderId.name() + " FROM "
                + DatabaseContract.Tables.Table.FOLDER.name() + " WHERE "
                + DatabaseContract.Tables.FolderColumn.standardFolderName.name() + " = '"
                + StandardFolder.SENT_ITEMS.name() + "' AND "
                + DatabaseContract.Tables.FolderColumn.userId + " = '" + accountId + "')"
                + " OR " + DatabaseContract.Tables.MessageColumns2.folderId.name() + " = ( SELECT "
                + DatabaseContract.Tables.FolderColumn.folderId.name() + " FROM "
                + DatabaseContract.Tables.Table.FOLDER.name() + " WHERE "
                + DatabaseContract.Tables.FolderColumn.standardFolderName.name() + " = '"
                + StandardFolder.DRAFTS.name() + "' AND "
                + DatabaseContract.Tables.FolderColumn.userId + " = '" + accountId + "'))";

        return where;
    }
}
