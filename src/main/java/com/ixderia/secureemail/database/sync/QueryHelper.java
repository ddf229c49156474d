/*
 * Reads and writes the app's content provider tables for users, folders, message previews and
 * bodies, attachments, conversations, contacts, categories and key states, translating Exchange
 * library objects and local message models into rows. Reads open a cursor, take the first row or
 * walk all rows, and close it. Writes either call the resolver directly or collect
 * ContentProviderOperations into a batch, several of them in chunks of 50. Many writers finish
 * with notifyChanges, which fires a local broadcast and notifies the message, list, contact and
 * category URIs. Locally composed messages carry a state (NEW, CACHED, UPDATED, DELETED, SYNCED,
 * SAVED) that updateMessage, deleteMessage and getDraftMessages read to decide whether rows are
 * removed outright or only marked.
 */
package com.ixderia.secureemail.database.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.DatabaseContract.Tables.AttachmentColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.CategoryColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.ContactColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn;
import com.ixderia.secureemail.database.schema.columns.KeyStateColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageBodyColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.DatabaseContract.Tables.UserColumn;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyOrigin;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.AppLogger;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.Category;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemAttachmentInfo;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.ReadFlagChange;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Static helpers over the app's content provider. Batch writes go to authority
 * "com.ixderia.secureemail", and several methods notify observers after writing.
 */
public class QueryHelper {

    /**
     * Returns the folder-list sync status stored on the user row whose _id is the account id.
     * Returns null when the cursor is null, when no row matches, or when the column itself is
     * null.
     */
    public static String getSyncStatusFolders(Account account) {
        String status = null;
        String tColumn = UserColumn.syncStatusFolders.name();

        // Only the one status column is projected, and the account id is bound as a string
        // argument.
        Cursor cursor = getResolver().query(SecureEmailContentProvider.userUri, new String[]{tColumn},
                UserColumn._id.name() + " = ?", new String[]{String.valueOf(account.getId())}, null);

        if (cursor != null) {
            // Only the first row is read, since _id identifies at most one user row.
            if (cursor.moveToFirst())
                status = cursor.getString(cursor.getColumnIndex(tColumn));
            cursor.close();
        }

        return status;
    }

    /**
     * Collects the server folder ids of every folder of this account whose synchronize flag is 1.
     * The result is an empty list, never null, when nothing matches or the cursor is null.
     */
    public static ArrayList<String> getSynchronizedFolderIds(Account account) {

        ArrayList<String> folderIds = new ArrayList<>();

        String tColumn = FolderColumn.folderId.name();

        // The flag is bound as the string "1", so the match relies on SQLite comparing it with the
        // stored integer.
        Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri, new String[]{tColumn},
                FolderColumn.userId.name() + " = ? AND " + FolderColumn.synchronize.name() + " = ?", new String[]{String.valueOf(account.getId()), String.valueOf(1)}, null);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(tColumn);
            while (cursor.moveToNext()) {
                folderIds.add(cursor.getString(columnIndex));
            }
            cursor.close();
        }
        return folderIds;
    }

    /**
     * Maps folder display name to server folder id for one account, leaving out folders whose
     * standard name equals any of the varargs. With no varargs every folder of the account is
     * returned.
     */
    public static HashMap<String, String> getFolderIdMap(Account account, StandardFolder... skipStandardFolders) {
        HashMap<String, String> folderIdMap = new HashMap<>();

        List<String> selectionsArgs = new ArrayList<>();
        String selections = FolderColumn.userId.name() + " = ? ";
        selectionsArgs.add(String.valueOf(account.getId()));
        // Each skipped folder adds one clause and one bound argument. For example, INBOX and
        // DRAFTS give the args [accountId, "INBOX", "DRAFTS"] behind two "<> ?" clauses.
        for (StandardFolder skipFolder : skipStandardFolders) {
            selections += " AND " + FolderColumn.standardFolderName.name() + " <> ?";
            selectionsArgs.add(skipFolder.name());
        }

        Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri,
                new String[]{FolderColumn.folderId.name(), FolderColumn.name.name()},
                selections,
                selectionsArgs.toArray(new String[selectionsArgs.size()]), null);

        if (cursor != null) {
            int columnIndexFolderId = cursor.getColumnIndex(FolderColumn.folderId.name());
            int columnIndexFolderName = cursor.getColumnIndex(FolderColumn.name.name());
            while (cursor.moveToNext()) {
                // Keyed by display name, so when two folders share a name the row read later
                // replaces the earlier entry.
                folderIdMap.put(cursor.getString(columnIndexFolderName), cursor.getString(columnIndexFolderId));
            }
            cursor.close();
        }
        return folderIdMap;
    }

    /**
     * A null account or standard folder returns null without querying. Null is also returned when
     * the account has no folder with that standard name.
     */
    public static String getFolderIdByStandard(Account account, StandardFolder standardFolder) {
        if (account == null || standardFolder == null) {
            return null;
        }
        return findFolderIdByStandard(account.getId(), standardFolder);
    }

    /**
     * Looks up the server folder id stored for one account and standard folder name. When several
     * rows match, the first row the provider returns wins.
     */
    private static String findFolderIdByStandard(long accountId, StandardFolder standardFolder) {
        String folderId = null;
        Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri, new String[]{FolderColumn.folderId.name()},
                FolderColumn.userId.name() + " = ? AND " + FolderColumn.standardFolderName.name() + " = ?",
                new String[]{String.valueOf(accountId), standardFolder.name()}, null);
        if (cursor != null) {
            int columnIndexFolderId = cursor.getColumnIndex(FolderColumn.folderId.name());
            if (cursor.moveToNext()) {
                folderId = cursor.getString(columnIndexFolderId);
            }
            cursor.close();
        }
        return folderId;
    }

    /**
     * Returns the display name of a folder, matched by both account id and server folder id, or
     * null when it is not found.
     */
    public static String getFolderName(long accountId, String folderId) {
        String folderName = null;
        Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri, new String[]{FolderColumn.name.name()},
                FolderColumn.userId.name() + " = ? AND " + FolderColumn.folderId.name() + " = ?",
                new String[]{String.valueOf(accountId), folderId}, null);
        if (cursor != null) {
            int columnIndexFolderName = cursor.getColumnIndex(FolderColumn.name.name());
            if (cursor.moveToNext()) {
                folderName = cursor.getString(columnIndexFolderName);
            }
            cursor.close();
        }
        return folderName;
    }

    /**
     * Turns the stored standard-folder name back into the enum. A null or empty folder id returns
     * null without a query, and so does a folder that has no standard name.
     */
    public static StandardFolder getStandardFolder(long accountId, String folderId) {
        StandardFolder standardFolder = null;
        if (!StringUtils.isNullOrEmpty(folderId)) {
            Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri, new String[]{FolderColumn.standardFolderName.name()},
                    FolderColumn.userId.name() + " = ? AND " + FolderColumn.folderId.name() + " = ?",
                    new String[]{String.valueOf(accountId), folderId}, null);
            if (cursor != null) {
                int columnIndexFolderName = cursor.getColumnIndex(FolderColumn.standardFolderName.name());
                if (cursor.moveToNext()) {
                    String standardFolderName = cursor.getString(columnIndexFolderName);
                    if (!StringUtils.isNullOrEmpty(standardFolderName)) {
                        // valueOf throws IllegalArgumentException if the stored text is not an
                        // exact StandardFolder constant name.
                        standardFolder = StandardFolder.valueOf(standardFolderName);
                    }
                }
                cursor.close();
            }
        }
        return standardFolder;
    }

    // Returns the folder id shared by all matching messages, or null when they lie in different folders
    public static String getDistinctFolderId(String selection) {
        String commonFolderId = null;
        // The "DISTINCT " prefix in the projection makes each folder id come back once. The
        // caller's selection is used as complete SQL, with no bound arguments.
        Cursor cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, new String[]{"DISTINCT " + MessageColumns2.folderId.name()}, selection, null, null);
        if (cursor.moveToFirst()) {
            String lastFolderId = null;
            // Null folder ids are skipped by carrying the last non-null id forward. Rows [A, null]
            // give A, [null, A] give A, and [A, B] break out leaving null. A single row [null]
            // also yields null.
            while (true) {
                String folderId = cursor.getString(0);
                if (lastFolderId != null) {
                    if (folderId != null && !folderId.equals(lastFolderId)) {
                        break;
                    }
                    folderId = lastFolderId;
                }
                if (!cursor.moveToNext()) {
                    commonFolderId = folderId;
                    break;
                }
                lastFolderId = folderId;
            }
        }
        cursor.close();
        return commonFolderId;
    }

    /**
     * Writes the folder-list sync status onto the account's user row and returns the number of
     * rows updated, which is 0 when the user row does not exist.
     */
    public static int updateSyncStatusFolders(Account account, String status) {
        ContentValues cValues = new ContentValues();
        cValues.put(UserColumn.syncStatusFolders.name(), status);
        return getResolver().update(SecureEmailContentProvider.userUri, cValues,
                UserColumn._id.name() + " = ?", new String[]{String.valueOf(account.getId())});
    }

    /**
     * Reads the per-folder sync status for one account and server folder id. Returns null when no
     * folder row matches.
     */
    public static String getSyncStatus(Account account, String folderId) {
        String status = null;

        String selection = FolderColumn.userId.name() + " = ?  AND " +
                FolderColumn.folderId.name() + " = ? ";
        String selectionArgs[] = new String[]{String.valueOf(account.getId()), folderId};

        String tColumn = FolderColumn.syncStatus.name();

        Cursor cursor = getResolver().query(SecureEmailContentProvider.folderUri, new String[]{tColumn},
                selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst())
                status = cursor.getString(cursor.getColumnIndex(tColumn));
            cursor.close();
        }

        return status;
    }

    /**
     * Stores the per-folder sync status and returns the updated row count. Zero means the folder
     * is not stored for this account.
     */
    public static int setSyncStatus(Account account, String folderId, String status) {
        String selection = FolderColumn.userId.name() + " = ?  AND " +
                FolderColumn.folderId.name() + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(account.getId()), folderId};
        ContentValues cValues = new ContentValues();
        cValues.put(FolderColumn.syncStatus.name(), status);
        return getResolver().update(SecureEmailContentProvider.folderUri, cValues, selection, selectionArgs);
    }

    /**
     * Queues one insert per server folder that passes the filters below and applies the whole list
     * as a single batch. Folders already present, as listed in knownFolders, are left untouched
     * rather than updated.
     */
    public static void insertFolders(Account account, List<Folder> folders, Set<String> knownFolders, Map<String, StandardFolder> standardFolders)
            throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        for (Folder folder : folders) {
            FolderId folderId = folder.getFolderId();
            // The server id string is the key looked up in both knownFolders and standardFolders.
            final String tFolderIdStr = folderId.getId();

            // skip known folders, system folders and folders named like a GUID
            if (!knownFolders.contains(tFolderIdStr) && !SystemFolders.systemFolderNames.contains(folder.getDisplayName())
                    && !folder.getDisplayName().matches("\\{.*?-.*?-.*?\\}")) {

                // Reached only for folders not yet stored. The name pattern above matches a whole
                // name such as "{a-b-c}", wrapped in braces with at least two hyphens, while
                // "Project-A" does not match.
                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
                        .newInsert(SecureEmailContentProvider.folderUri);

                operationBuilder.withValue(FolderColumn.folderId.name(), tFolderIdStr);
                operationBuilder.withValue(FolderColumn.userId.name(), account.getId());
                operationBuilder.withValue(FolderColumn.name.name(), folder.getDisplayName());

                // The caller's standardFolders map takes precedence over the standard folder
                // reported by the folder itself. When neither supplies one, the column is left
                // unset.
                if (standardFolders.containsKey(tFolderIdStr)) {
                    operationBuilder.withValue(FolderColumn.standardFolderName.name(), standardFolders.get(tFolderIdStr).name());
                } else if (folder.getStandardFolder() != null) {
                    operationBuilder.withValue(FolderColumn.standardFolderName.name(), folder.getStandardFolder().name());
                }
                operationList.add(operationBuilder.build());

            }
        }

        // An empty folders list skips the provider call entirely.
        if (!folders.isEmpty()) {
            getResolver().applyBatch("com.ixderia.secureemail", operationList);
        }
    }

    /**
     * Wraps a single id in a list so it takes the same batch path as deleteFolders.
     */
    public static void deleteFolder(FolderId folderId) throws RemoteException, OperationApplicationException {
        List<FolderId> folderIds = new ArrayList<>();
        folderIds.add(folderId);

        deleteFolders(folderIds);
    }

    /**
     * Deletes folder rows by server folder id alone. The selection has no user filter, so a row
     * with that id is removed whichever account it belongs to.
     */
    public static void deleteFolders(List<FolderId> folders) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        for (FolderId item : folders) {

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(SecureEmailContentProvider.folderUri)
                    .withSelection(FolderColumn.folderId.name() + " = ?", new String[]{item.getId()});
            operationList.add(builder.build());
        }

        getResolver().applyBatch("com.ixderia.secureemail", operationList);
    }

    /**
     * Renames stored folders to their current server display names, matching each one on both
     * folder id and account. No other column is changed, and folders not yet stored match nothing.
     */
    public static void updateFolders(Account account, List<Folder> folders) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        for (Folder folder : folders) {

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(SecureEmailContentProvider.folderUri)
                    .withSelection(FolderColumn.folderId.name() + " = ? AND " +
                            FolderColumn.userId.name() + " = ? ", new String[]{folder.getFolderId().getId(), String.valueOf(account.getId())});

            builder.withValue(FolderColumn.name.name(), folder.getDisplayName());

            operationList.add(builder.build());
        }

        getResolver().applyBatch("com.ixderia.secureemail", operationList);
    }

    /**
     * Inserts one attachment row per file attachment and returns how many rows were queued.
     * Operations are flushed every 50. For example, 120 file attachments give batches of 50, 50
     * and a final 20, and the method returns 120.
     */
    public static int insertAttachments(long userId, String messageId, List<AttachmentInfo> attachments)
            throws RemoteException, OperationApplicationException {
        int count = 0;
        int i = 0;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (AttachmentInfo attachment : attachments) {
            // Attachments that are embedded items, rather than files, are skipped and are not
            // counted.
            if (attachment instanceof ItemAttachmentInfo)
                continue;

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(SecureEmailContentProvider.attachmentUri);

            builder.withValue(AttachmentColumns.userId.name(), userId);
            builder.withValue(AttachmentColumns.messageId.name(), messageId);
            builder.withValue(AttachmentColumns.attachmentId.name(), attachment.getId());
            builder.withValue(AttachmentColumns.name.name(), attachment.getName());
            builder.withValue(AttachmentColumns.contentSize.name(), attachment.getSize());
            builder.withValue(AttachmentColumns.contentId.name(), attachment.getContentId());
            builder.withValue(AttachmentColumns.isInline.name(), attachment.isInline());

            // The server's content type is used when present. Otherwise the type is guessed from
            // the file name, which can yield null for an unknown extension. An exception while
            // guessing stores an empty string instead.
            if (!StringUtils.isNullOrEmpty(attachment.getContentType())) {
                builder.withValue(AttachmentColumns.contentType.name(), attachment.getContentType());
            } else {
                String contentType;
                try {
                    contentType = URLConnection.guessContentTypeFromName(attachment.getName());
                } catch (Exception e) {
                    AppLogger.logException("QueryHelper", "Unknown attachment name " + attachment.getName(), e);
                    contentType = "";
                }
                builder.withValue(AttachmentColumns.contentType.name(), contentType);
            }

            builder.withValue(AttachmentColumns.contentLocation.name(), attachment.getContentLocation());
            // i counts operations in the current chunk and is reset after each flush, while count
            // keeps the running total for the return value.
            i++;
            count++;
            operationList.add(builder.build());

            if (i >= 50) {
                getResolver().applyBatch("com.ixderia.secureemail", operationList);
                operationList.clear();
                i = 0;
            }
        }

        // Flushes the remainder. When the total is an exact multiple of 50 this batch is empty.
        getResolver().applyBatch("com.ixderia.secureemail", operationList);
        return count;
    }

    /**
     * Removes only the attachment rows of one message and user and returns the number deleted.
     * Files on disk are left alone, unlike deleteAttachmentFiles.
     */
    public static int deleteAttachments(long userId, String messageId)
            throws RemoteException, OperationApplicationException {
        String selection = AttachmentColumns.messageId.name() + " = ? AND " +
                AttachmentColumns.userId.name() + " = ? ";
        String[] selectionArgs = new String[]{messageId, String.valueOf(userId)};
        return getResolver().delete(SecureEmailContentProvider.attachmentUri, selection, selectionArgs);
    }

    /**
     * Records the local file path and content id of one attachment row, matched on the user,
     * message id and attachment id together.
     */
    public static void updateAttachment(long userId, JwsAttachmentInfo attachmentInfo) {
        ContentValues cv = new ContentValues();
        cv.put(AttachmentColumns.filePath.name(), attachmentInfo.filePath);
        cv.put(AttachmentColumns.contentId.name(), attachmentInfo.contentId);

        String selection = AttachmentColumns.userId.name() + " = ? AND " +
                AttachmentColumns.messageId.name() + " = ? AND " +
                AttachmentColumns.attachmentId.name() + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(userId), attachmentInfo.messageId, attachmentInfo.attachmentId};

        getResolver().update(SecureEmailContentProvider.attachmentUri, cv, selection, selectionArgs);
    }

    /**
     * Deletes the downloaded file or directory behind each attachment row of the message, then
     * deletes those rows. When no row exists nothing is deleted.
     */
    public static void deleteAttachmentFiles(long userId, String messageId) {
        String selection = AttachmentColumns.userId.name() + " = ? AND " +
                AttachmentColumns.messageId.name() + " = ?";
        String[] selectionArg = new String[]{String.valueOf(userId), messageId};
        Cursor cursor = getResolver().query(SecureEmailContentProvider.attachmentUri, null, selection, selectionArg, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String attachmentPath = cursor.getString(cursor.getColumnIndex(AttachmentColumns.filePath.name()));
                    // Rows whose attachment was never downloaded have no path and are skipped.
                    if (!StringUtils.isNullOrEmpty(attachmentPath)) {
                        File file = new File(attachmentPath);
                        FileUtil.deleteRecursively(file);
                    }
                } while (cursor.moveToNext());
                // The rows are removed after all file paths have been read from the cursor,
                // because the paths live only in these rows.
                getResolver().delete(SecureEmailContentProvider.attachmentUri, selection, selectionArg);
            }
            cursor.close();
        }
    }

    /**
     * Wakes both in-process listeners and content observers. Observers of messageUri,
     * messagesListUri, contactUri and categoryUri are notified even when only one of those tables
     * changed.
     */
    public static void notifyChanges(Context context) {
        //Send to local receiver
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name()));

        // Uses the passed context's resolver rather than getResolver, so the caller picks the
        // context.
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(SecureEmailContentProvider.messageUri, null);
        resolver.notifyChange(SecureEmailContentProvider.messagesListUri, null);
        resolver.notifyChange(SecureEmailContentProvider.contactUri, null);
        resolver.notifyChange(SecureEmailContentProvider.categoryUri, null);
    }

    /**
     * Removes local copies of server items that were deleted. Each item queues a delete of its
     * preview or contact row, and for messages a delete of its body row. Attachment files and rows
     * are removed right away inside the loop, before the batch runs. The listener is called with a
     * 1-based counter and the total.
     */
    public static void deleteItems(Account account, List<ItemId> itemIdArrayList, boolean isContact, UpdateListener updateListener) throws RemoteException, OperationApplicationException {
        Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        Uri deleteUri = SecureEmailContentProvider.messagePreviewUri;
        // Only the item id is bound, while the account id is written into the SQL text. The same
        // selection string serves every item in the loop.
        String tSelection = MessageColumns2.itemId.name() + " = ? AND " +
                MessageColumns2.userId.name() + " =  " + String.valueOf(account.getId());
        if (isContact) {
            deleteUri = SecureEmailContentProvider.contactUri;
            tSelection = ContactColumns.itemId.name() + " = ? AND "
                    + ContactColumns.userId.name() + " = " + String.valueOf(account.getId());
        }
        String messageId;
        long msgDbId;
        int updateCounter = 0;
        for (ItemId item : itemIdArrayList) {
            updateCounter++;

            if (updateListener != null)
                updateListener.onUpdate(updateCounter, itemIdArrayList.size());

            messageId = item.getId();

            // The local row id must be read before the batch deletes the preview row, because body
            // rows reference the preview _id rather than the server item id. The value is -1 when
            // no preview row exists.
            msgDbId = getMessageRowId(messageId);

            //Delete main item
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(deleteUri)
                    .withSelection(tSelection, new String[]{messageId});
            operationList.add(builder.build());

            //If message item
            if (!isContact) {
                //Delete body
                builder = ContentProviderOperation
                        .newDelete(SecureEmailContentProvider.messageBodyUri)
                        .withSelection(MessageBodyColumn.messageId.name() + " = ?", new String[]{String.valueOf(msgDbId)});
                operationList.add(builder.build());

                deleteAttachmentFiles(account.getId(), messageId);
            }
        }
        context.getContentResolver().applyBatch("com.ixderia.secureemail", operationList);
        // Only contact deletions trigger a change notification here. Message deletions send none.
        if (isContact)
            account.notifyContactsChanged(context);
    }

    /**
     * Stores server items that were added or changed. Each message is fetched in full from the
     * service by its id before MailSyncDb queues its operations. Contacts are queued through
     * ContactStore, and other item types are ignored. All rows are written in one batch after
     * every fetch has finished.
     */
    public static void saveItems(Account account, List<Item> itemList, Service service, UpdateListener updateListener)
            throws ServiceException, RemoteException, OperationApplicationException {
        Context context = SecureEmailApplication.getInstance();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        // Counts contacts only, so contact observers are notified only when at least one contact
        // was queued.
        int updateCounter = 0;
        for (int i = 0; i < itemList.size(); i++) {
            Item item = itemList.get(i);

            if (updateListener != null)
                updateListener.onUpdate(i + 1, itemList.size());

            if (item instanceof Message) {
                MailSyncDb.buildMessageOperations(operationList, account, ExchangeController.fetchMessage(service, item.getItemId().getId()));
            } else if (item instanceof Contact) {
                updateCounter++;
                ContactStore.queueUpdateFromItem(operationList, account, service, item);
            }
        }

        context.getContentResolver().applyBatch("com.ixderia.secureemail", operationList);
        if (updateCounter > 0)
            account.notifyContactsChanged(context);
        // Called after the batch so that listeners reload data that has already been written.
        notifyChanges(context);
    }

    /**
     * Moves local message previews to another folder by rewriting folderId, matched on item id and
     * account. Operations are flushed every 50, and one notification is sent at the end.
     */
    public static void moveItems(Account account, String[] messageIds, String destFolderId) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        String selection = MessageColumns2.itemId.name() + " = ? AND " +
                MessageColumns2.userId.name() + " = ? ";

        int i = 0;
        for (String messageId : messageIds) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(SecureEmailContentProvider.messagePreviewUri)
                    .withSelection(selection, new String[]{messageId, String.valueOf(account.getId())});
            builder.withValue(MessageColumns2.folderId.name(), destFolderId);
            operationList.add(builder.build());
            i++;
            if (i >= 50) {
                getResolver().applyBatch("com.ixderia.secureemail", operationList);
                operationList.clear();
                i = 0;
            }
        }
        getResolver().applyBatch("com.ixderia.secureemail", operationList);
        notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Replaces one message's item id on its preview row and on its attachment rows in a single
     * batch, so both tables keep referring to the same id. Body rows are keyed by the preview _id
     * and so need no change.
     */
    public static void changeItemId(long userId, String oldItemId, String newItemId) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        String selection = MessageColumns2.itemId.name() + " = ? AND " +
                MessageColumns2.userId.name() + " = ? ";
        // The same arguments are reused for the attachment update because attachment rows store
        // the item id in messageId and use the same user column.
        String[] selectionArg = new String[]{oldItemId, String.valueOf(userId)};

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(SecureEmailContentProvider.messagePreviewUri)
                .withSelection(selection, selectionArg);
        builder.withValue(MessageColumns2.itemId.name(), newItemId);
        operationList.add(builder.build());

        //Update attachment
        builder = ContentProviderOperation
                .newUpdate(SecureEmailContentProvider.attachmentUri)
                .withSelection(AttachmentColumns.messageId.name() + " = ? AND " +
                        AttachmentColumns.userId.name() + " = ? ", selectionArg);
        builder.withValue(AttachmentColumns.messageId.name(), newItemId);
        operationList.add(builder.build());

        getResolver().applyBatch("com.ixderia.secureemail", operationList);

        notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Applies server read-flag changes to stored previews, matched on item id and account, in
     * chunks of 50. Only messagePreviewUri is notified, not the full set that notifyChanges
     * covers.
     */
    public static void updateReadFlags(Account account, List<ReadFlagChange> readFlagChanges) throws RemoteException, OperationApplicationException {
        Uri updateUri = SecureEmailContentProvider.messagePreviewUri;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        int i = 0;
        String selection = MessageColumns2.itemId.name() + " = ? AND " +
                MessageColumns2.userId.name() + " = ? ";
        for (ReadFlagChange flagChange : readFlagChanges) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(updateUri)
                    .withSelection(selection,
                            new String[]{flagChange.getItemId().getId(), String.valueOf(account.getId())});

            // The flag is stored as 1 or 0.
            int read = flagChange.isRead() ? 1 : 0;
            builder.withValue(MessageColumns2.isRead.name(), read);

            operationList.add(builder.build());
            i++;
            if (i >= 50) {
                getResolver().applyBatch("com.ixderia.secureemail", operationList);
                operationList.clear();
                i = 0;
            }
        }

        getResolver().applyBatch("com.ixderia.secureemail", operationList);
        getResolver().notifyChange(updateUri, null);
    }

    /**
     * Returns the stored passphrase attempt counter for the account, or 0 when the user row or
     * cursor is missing.
     */
    public static int getPassphraseTries(Account account) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();

        int result = 0;

        String column = UserColumn.passphraseTries.name();

        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.userUri, new String[]{column},
                UserColumn._id + " = ?", new String[]{String.valueOf(account.getId())}, null);

        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(cursor.getColumnIndex(column));
            cursor.close();
        }

        return result;
    }

    /**
     * Overwrites the passphrase attempt counter and returns the number of user rows updated.
     */
    public static int setPassphraseTries(Account account, int attempts) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();

        ContentValues cValues = new ContentValues();
        cValues.put(UserColumn.passphraseTries.name(), attempts);
        return context.getContentResolver().update(SecureEmailContentProvider.userUri, cValues,
                UserColumn._id + " = ?", new String[]{String.valueOf(account.getId())});
    }

    /**
     * Stores a composed message in the account's INBOX folder with the non-draft settings: OUTBOX_
     * prefix, isDraft 0 and state CACHED. The folder id is null when the account has no INBOX
     * stored.
     */
    public static void saveMessage(Account account, JwsMessageInfo jwsMessageInfo) {
        insertMessage(account, jwsMessageInfo, SecureEmailApplication.getInstance().getApplicationContext(), getFolderIdByStandard(account, StandardFolder.INBOX), false);
    }

    /**
     * Stores a composed message in the given folder with the draft settings: DRAFT_ prefix,
     * isDraft 1 and state NEW.
     */
    public static void saveMessageToFolder(Account account, JwsMessageInfo jwsMessageInfo, String folderId) {
        insertMessage(account, jwsMessageInfo, SecureEmailApplication.getInstance().getApplicationContext(), folderId, true);
    }

    /**
     * Writes a locally composed message as a preview row plus a body row in one batch. Attachments
     * are inserted before that batch, in their own batch. Batch failures are logged, not thrown.
     * Temporary placeholders are cleared and a delayed refresh is scheduled whether or not the
     * insert succeeded.
     */
    private static void insertMessage(Account account, JwsMessageInfo jwsMessageInfo, Context context, String folderId, boolean isTemp) {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
                    .newInsert(SecureEmailContentProvider.messagePreviewUri);
            operationBuilder.withValue(MessageColumns2.userId.name(), account.getId());
            operationBuilder.withValue(MessageColumns2.subject.name(), jwsMessageInfo.subject);
            operationBuilder.withValue(MessageColumns2.format.name(), jwsMessageInfo.mFormat.name());
            String bodyPlain = jwsMessageInfo.bodyPlain;
            String preview = "";
            if (!StringUtils.isNullOrEmpty(bodyPlain)) {
                // The preview is the first 50 characters of the plain body, trimmed. A
                // 30-character body is kept whole, while an 80-character body is cut to 50 before
                // trimming. A null or empty body gives an empty preview.
                preview = bodyPlain.substring(0, Math.min(50, bodyPlain.length())).trim();
            }
            String prefix;
            if (isTemp) {
                prefix = "DRAFT_";
                operationBuilder.withValue(MessageColumns2.isDraft.name(), 1);
                operationBuilder.withValue(MessageColumns2.state.name(), SystemFolders.MessageState.NEW.name());
            } else {
                prefix = "OUTBOX_";
                operationBuilder.withValue(MessageColumns2.isDraft.name(), 0);
                operationBuilder.withValue(MessageColumns2.state.name(), SystemFolders.MessageState.CACHED.name());
            }
            // The local item id is built from the prefix, account id and current milliseconds, for
            // example "DRAFT_7_123456". Two messages saved for one account in the same millisecond
            // would get the same id.
            String messageId = prefix + account.getId() + "_" + System.currentTimeMillis();
            operationBuilder.withValue(MessageColumns2.itemId.name(), messageId);
            operationBuilder.withValue(MessageColumns2.preview.name(), preview);
            operationBuilder.withValue(MessageColumns2.isRead.name(), 1);
            // -1 marks a message without a conversation. The new conversation id is written back
            // into jwsMessageInfo, so the caller's object carries it afterwards.
            if (jwsMessageInfo.conversationId == -1L) {
                jwsMessageInfo.conversationId = insertConversation(account.getId());
            }
            operationBuilder.withValue(MessageColumns2.conversationId.name(), jwsMessageInfo.conversationId);
            operationBuilder.withValue(MessageColumns2.folderId.name(), folderId);
            List<JwsAttachmentInfo> attachments = jwsMessageInfo.attachments;
            int attachmentCount = attachments == null ? 0 : attachments.size();
            operationBuilder.withValue(MessageColumns2.attachmentsCount.name(), attachmentCount);
            // Attachment rows are committed here, before the message batch, and are keyed by the
            // generated item id rather than by a row id.
            if (attachments != null)
                insertPendingAttachments(account, messageId, attachments);
            operationBuilder.withValue(MessageColumns2.toRecipients.name(), RecipientUtils.joinRecipients(jwsMessageInfo.to, RecipientUtils.Separator.NEW_LINE));
            operationBuilder.withValue(MessageColumns2.fromRecipient.name(), jwsMessageInfo.from.toString());
            operationBuilder.withValue(MessageColumns2.receivedTime.name(), System.currentTimeMillis());
            operationBuilder.withValue(MessageColumns2.sentTime.name(), System.currentTimeMillis());
            operationList.add(operationBuilder.build());

            operationBuilder = ContentProviderOperation
                    .newInsert(SecureEmailContentProvider.messageBodyUri);
            // The body's messageId takes the row id returned by operation 0 in this batch, which
            // is the preview insert. This ties the body to the preview's _id, the key that
            // getMessageRowId looks up.
            operationBuilder.withValueBackReference(MessageBodyColumn.messageId.name(), 0);
            operationBuilder.withValue(MessageBodyColumn.plainText.name(), jwsMessageInfo.bodyPlain);
            operationBuilder.withValue(MessageBodyColumn.htmlText.name(), jwsMessageInfo.bodyHtml);
            operationBuilder.withValue(MessageBodyColumn.ccRecipients.name(), RecipientUtils.joinRecipients(jwsMessageInfo.cc, RecipientUtils.Separator.NEW_LINE));
            operationBuilder.withValue(MessageBodyColumn.bccRecipients.name(), RecipientUtils.joinRecipients(jwsMessageInfo.bcc, RecipientUtils.Separator.NEW_LINE));

            operationList.add(operationBuilder.build());
            context.getContentResolver().applyBatch("com.ixderia.secureemail", operationList);
        } catch (RemoteException | OperationApplicationException e) {
            AppLogger.logError(e);
        }
        // Passing false clears temporary placeholders without a notification, leaving the refresh
        // to the observer scheduled next.
        deleteTempMessages(account, false);
        // The first tick arrives after 200 ms, and ticks are delivered to RefreshObserver on the
        // io scheduler.
        Observable.timer(200, 1, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new RefreshObserver(context));
    }

    /**
     * Inserts a placeholder preview row marked isTemp, with a TEMP_ id, state SYNCED and a
     * localized "syncing" text as its preview. No body row and no attachment rows are written,
     * only the attachment count. deleteTempMessages removes these placeholders, and insertMessage
     * calls it.
     */
    public static void insertTempMessage(Account account, JwsMessageInfo jwsMessageInfo, String folderId) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
                    .newInsert(SecureEmailContentProvider.messagePreviewUri);
            operationBuilder.withValue(MessageColumns2.userId.name(), account.getId());
            String messageId = "TEMP_" + account.getId() + "_" + System.currentTimeMillis();
            operationBuilder.withValue(MessageColumns2.itemId.name(), messageId);
            operationBuilder.withValue(MessageColumns2.subject.name(), jwsMessageInfo.subject);
            operationBuilder.withValue(MessageColumns2.isTemp.name(), 1);
            operationBuilder.withValue(MessageColumns2.isDraft.name(), jwsMessageInfo.isDraft);
            operationBuilder.withValue(MessageColumns2.isRead.name(), true);
            operationBuilder.withValue(MessageColumns2.sentTime.name(), System.currentTimeMillis());
            operationBuilder.withValue(MessageColumns2.state.name(), SystemFolders.MessageState.SYNCED.name());
            operationBuilder.withValue(MessageColumns2.folderId.name(), folderId);
            operationBuilder.withValue(MessageColumns2.toRecipients.name(), RecipientUtils.joinRecipients(jwsMessageInfo.to, RecipientUtils.Separator.NEW_LINE));
            operationBuilder.withValue(MessageColumns2.fromRecipient.name(), jwsMessageInfo.from.toString());
            List<JwsAttachmentInfo> attachments = jwsMessageInfo.attachments;
            int attachmentCount = attachments == null ? 0 : attachments.size();
            operationBuilder.withValue(MessageColumns2.attachmentsCount.name(), attachmentCount);
            // Like insertMessage, this creates a conversation only when the -1 sentinel is present
            // and stores the new id back on the model.
            if (jwsMessageInfo.conversationId == -1L) {
                jwsMessageInfo.conversationId = insertConversation(account.getId());
            }
            operationBuilder.withValue(MessageColumns2.conversationId.name(), jwsMessageInfo.conversationId);
            String preview = context.getString(R.string.warning_message_is_syncing);
            operationBuilder.withValue(MessageColumns2.preview.name(), preview);
            operationList.add(operationBuilder.build());
            context.getContentResolver().applyBatch("com.ixderia.secureemail", operationList);
        } catch (RemoteException | OperationApplicationException e) {
            AppLogger.logError(e);
        }
        notifyChanges(context);
    }

    /**
     * Creates a conversation row and returns its id, parsed from the last path segment of the
     * returned URI. The current time in milliseconds is used as cleanSubject, so each row gets its
     * own value. Returns -1 when the provider returns no URI.
     */
    private static int insertConversation(long userId) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.userId.name(), userId);
        values.put(MessageColumns.cleanSubject.name(), String.valueOf(System.currentTimeMillis()));
        Uri uri = getResolver().insert(SecureEmailContentProvider.conversationUri, values);
        if (uri != null) {
            // Integer.parseInt throws NumberFormatException if the last segment is not a number.
            return Integer.parseInt(uri.getLastPathSegment());
        } else {
            return -1;
        }
    }

    /**
     * Deletes every isTemp row of the account in one batch. Failures are logged rather than
     * thrown, and observers are notified only when needToReload is true.
     */
    public static void deleteTempMessages(Account account, boolean needToReload) {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
            ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
                    .newDelete(SecureEmailContentProvider.messagePreviewUri);
            operationBuilder.withSelection(MessageColumns2.isTemp.name() + " = ? AND " +
                    MessageColumns2.userId.name() + " = ?", new String[]{"1", String.valueOf(account.getId())});
            operationList.add(operationBuilder.build());
            getResolver().applyBatch("com.ixderia.secureemail", operationList);
        } catch (RemoteException | OperationApplicationException e) {
            AppLogger.logError(e);
        }
        if (needToReload)
            notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Saves edits to a locally stored message. The preview row is updated by item id, and the body
     * row is updated by the preview's _id. A message whose state is not NEW is first switched to
     * UPDATED, so a CACHED message becomes UPDATED while a NEW one stays NEW.
     */
    public static void updateMessage(Account account, JwsMessageInfo jwsMessageInfo) {
        if (!jwsMessageInfo.state.equals(SystemFolders.MessageState.NEW.name()))
            jwsMessageInfo.state = SystemFolders.MessageState.UPDATED.name();

        Context context = SecureEmailApplication.getInstance();
        ContentValues values = jwsMessageInfo.getContentValuesPreview();

        String selection = MessageColumns2.itemId.name() + " = ?";
        String[] selectionArgs = new String[]{jwsMessageInfo.itemId};
        context.getContentResolver().update(SecureEmailContentProvider.messagePreviewUri, values,
                selection, selectionArgs);

        values = jwsMessageInfo.getContentValuesBody();
        selection = MessageBodyColumn.messageId.name() + " = ?";
        // The body selection needs the preview's row id, which is looked up again from the item
        // id.
        selectionArgs = new String[]{String.valueOf(getMessageRowId(jwsMessageInfo.itemId))};
        context.getContentResolver().update(SecureEmailContentProvider.messageBodyUri, values,
                selection, selectionArgs);

        ArrayList<JwsAttachmentInfo> addAttachments = new ArrayList<>();
        // For messages not in state NEW, every attachment row of the message is removed first. For
        // NEW messages the existing rows are kept and new ones are appended.
        if (!jwsMessageInfo.state.equals(SystemFolders.MessageState.NEW.name()))
            context.getContentResolver().delete(SecureEmailContentProvider.attachmentUri, AttachmentColumns.messageId.name() + " = ?", new String[]{jwsMessageInfo.itemId});
        for (JwsAttachmentInfo attachment : jwsMessageInfo.attachments) {
            // valueOf throws IllegalArgumentException when an attachment state is not a
            // MessageState name. States other than DELETED and NEW are ignored.
            switch (SystemFolders.MessageState.valueOf(attachment.state)) {
                // DELETED attachments of a non-NEW message have their own content values written
                // to their row, matched by _id.
                case DELETED:
                    if (!jwsMessageInfo.state.equals(SystemFolders.MessageState.NEW.name())) {
                        context.getContentResolver().update(SecureEmailContentProvider.attachmentUri,
                                attachment.getContentValues(),
                                AttachmentColumns._id.name() + " = ?", new String[]{String.valueOf(attachment._id)});
                    }
                    break;
                case NEW:
                    //Save attachment
                    addAttachments.add(attachment);
                    break;
            }
        }
        try {
            // NEW attachments are inserted as SAVED rows under the message's item id. Failures are
            // logged and the notification still follows.
            insertPendingAttachments(account, jwsMessageInfo.itemId, addAttachments);
        } catch (RemoteException | OperationApplicationException e) {
            AppLogger.logError(e);
        }
        notifyChanges(context);
    }

    /**
     * Maps a server or local item id to the preview table's _id. The match is on item id alone,
     * with no user filter. Returns -1 when no row matches or the cursor is null.
     */
    public static long getMessageRowId(String itemId) {
        long result = -1;
        String[] columns = {MessageColumns2._id.name()};
        String selection = MessageColumns2.itemId.name() + " = ?";
        String[] selectionArgs = {itemId};
        Cursor cursor = SecureEmailApplication.getInstance().getContentResolver().query(SecureEmailContentProvider.messagePreviewUri, columns, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getLong(cursor.getColumnIndex(MessageColumns2._id.name()));
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes a locally stored message according to its state. NEW, CACHED and DELETED messages
     * are removed outright: body, preview and attachment rows. Any other state, such as SYNCED or
     * UPDATED, only marks the preview and its attachments DELETED, so the rows stay for a later
     * sync to handle.
     */
    public static void deleteMessage(JwsMessageInfo jwsMessageInfo) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();
        if (jwsMessageInfo.state.equals(SystemFolders.MessageState.NEW.name())
                || jwsMessageInfo.state.equals(SystemFolders.MessageState.CACHED.name())
                || jwsMessageInfo.state.equals(SystemFolders.MessageState.DELETED.name())) {
            //Remove body
            context.getContentResolver().delete(SecureEmailContentProvider.messageBodyUri, MessageBodyColumn.messageId.name() + " = ?", new String[]{String.valueOf(getMessageRowId(jwsMessageInfo.itemId))});
            //Remove preview
            context.getContentResolver().delete(SecureEmailContentProvider.messagePreviewUri, MessageColumns2.itemId.name() + " = ?", new String[]{jwsMessageInfo.itemId});

            // && binds tighter than ||, so the armor marker in either the plain or the HTML body
            // is enough to delete the attachment files.
            if (jwsMessageInfo.bodyPlain != null && jwsMessageInfo.bodyPlain.contains("-----BEGIN PGP MESSAGE-----") || jwsMessageInfo.bodyHtml != null && jwsMessageInfo.bodyHtml.contains("-----BEGIN PGP MESSAGE-----")) {
                for (JwsAttachmentInfo attachment : jwsMessageInfo.attachments) {
                    // Uri.parse(...).getPath() turns the stored file URI into a filesystem path.
                    // Files that are already gone are skipped.
                    File file = new File(Uri.parse(attachment.uri).getPath());
                    if (file.exists())
                        file.delete();
                }
            }

            //remove attachment
            context.getContentResolver().delete(SecureEmailContentProvider.attachmentUri, AttachmentColumns.messageId.name() + " = ?", new String[]{jwsMessageInfo.itemId});

        } else {
            //Make it deleted
            ContentValues cv = new ContentValues();
            cv.put(MessageColumns2.state.name(), SystemFolders.MessageState.DELETED.name());
            context.getContentResolver().update(SecureEmailContentProvider.messagePreviewUri, cv, MessageColumns2.itemId.name() + " = ?", new String[]{jwsMessageInfo.itemId});

            ContentValues cv2 = new ContentValues();
            cv2.put(AttachmentColumns.state.name(), SystemFolders.MessageState.DELETED.name());
            context.getContentResolver().update(SecureEmailContentProvider.attachmentUri, cv2, AttachmentColumns.messageId.name() + " = ?", new String[]{jwsMessageInfo.itemId});
        }
        notifyChanges(context);
    }

    /**
     * Sets each listed message of the account to DELETED when needToDelete is true, otherwise to
     * SYNCED. All updates go in one batch followed by a notification.
     */
    public static void setMessagesState(Account account, MessageItem[] messageItems, boolean needToDelete) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (MessageItem messageItem : messageItems) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(SecureEmailContentProvider.messagePreviewUri)
                    .withSelection(MessageColumns2.itemId.name() + " = ? AND " +
                                    MessageColumns2.userId.name() + " = ?",
                            new String[]{messageItem.getMessageId(), String.valueOf(account.getId())});

            builder.withValue(MessageColumns2.state.name(), (needToDelete ? SystemFolders.MessageState.DELETED.name() : SystemFolders.MessageState.SYNCED.name()));
            operationList.add(builder.build());
        }
        getResolver().applyBatch("com.ixderia.secureemail", operationList);
        notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Sets every message of one folder and account to DELETED or SYNCED with a single update
     * operation, then notifies.
     */
    public static void setFolderMessagesState(Account account, String folderId, boolean needToDelete) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(SecureEmailContentProvider.messagePreviewUri)
                .withSelection(MessageColumns2.folderId.name() + " = ? AND " +
                                MessageColumns2.userId.name() + " = ?",
                        new String[]{folderId, String.valueOf(account.getId())});

        builder.withValue(MessageColumns2.state.name(), (needToDelete ? SystemFolders.MessageState.DELETED.name() : SystemFolders.MessageState.SYNCED.name()));
        operationList.add(builder.build());
        getResolver().applyBatch("com.ixderia.secureemail", operationList);
        notifyChanges(SecureEmailApplication.getInstance());
    }

    /**
     * Reads the message with this item id, together with its attachment rows, and hands it to
     * deleteMessage. Whether its rows are removed or only marked therefore follows the stored
     * state. When no row matches, nothing happens.
     */
    public static void loadMessage(String messageId) {
        JwsMessageInfo jwsMessageInfo = null;
        String selection = MessageColumns2.itemId.name() + " = ?";
        String[] selectionArgs = {messageId};
        Cursor cursor = getResolver().query(SecureEmailContentProvider.messagePreviewUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                jwsMessageInfo = JwsMessageInfo.buildFromCursor(cursor);
                // Attachments are queried only when the preview records a non-zero count. The
                // message's selectionArgs are reused because attachment rows store the item id in
                // messageId.
                if (jwsMessageInfo.attachmentsCount > 0) {
                    String attachmentSelection = AttachmentColumns.messageId.name() + " = ?";
                    Cursor attachmentCursor = getResolver().query(SecureEmailContentProvider.attachmentUri, null, attachmentSelection, selectionArgs, null);
                    if (attachmentCursor != null) {
                        if (attachmentCursor.moveToFirst())
                            jwsMessageInfo.addAttachments(attachmentCursor);
                        attachmentCursor.close();
                    }
                }
            }
            cursor.close();
        }
        if (jwsMessageInfo != null)
            deleteMessage(jwsMessageInfo);
    }

    /**
     * Inserts one SAVED attachment row per local file in a single batch. The path comes from each
     * attachment's URI, and the size is filled in only when the file exists. An empty list still
     * makes the provider call.
     */
    public static void insertPendingAttachments(Account account, String messageId, List<JwsAttachmentInfo> pendingAttachments)
            throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        for (JwsAttachmentInfo pendingAttachment : pendingAttachments) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(SecureEmailContentProvider.attachmentUri);

            builder.withValue(AttachmentColumns.userId.name(), account.getId());
            builder.withValue(AttachmentColumns.messageId.name(), messageId);

            String filePath = Uri.parse(pendingAttachment.uri).getPath();
            builder.withValue(AttachmentColumns.filePath.name(), filePath);
            String name = pendingAttachment.name;
            builder.withValue(AttachmentColumns.name.name(), name);
            builder.withValue(AttachmentColumns.state.name(), SystemFolders.MessageState.SAVED.name());
            File file = new File(Uri.parse(pendingAttachment.uri).getPath());
            if (file.exists()) {
                builder.withValue(AttachmentColumns.contentSize.name(), file.length());
            }
            // The type is guessed from the whole URI string, so an unknown extension stores null.
            String contentType = URLConnection.guessContentTypeFromName(pendingAttachment.uri);
            builder.withValue(AttachmentColumns.contentType.name(), contentType);
            operationList.add(builder.build());
        }
        getResolver().applyBatch("com.ixderia.secureemail", operationList);
    }

    /**
     * Returns the account's drafts that have changes not yet sent to the server, meaning those in
     * state UPDATED, DELETED or NEW. Each draft comes with its attachments loaded and
     * needToEncrypt cleared.
     */
    public static ArrayList<JwsMessageInfo> getDraftMessages(Account account) {
        ArrayList<JwsMessageInfo> result = new ArrayList<>();
        // State names and the account id are written into the SQL text rather than bound. The
        // account id appears as a quoted literal, which SQLite compares against the stored column.
        String selection = "( " + MessageColumns2.state.name() + " = '" + SystemFolders.MessageState.UPDATED.name() + "' OR " + MessageColumns2.state.name() + " = '" +
                SystemFolders.MessageState.DELETED.name() + "' OR " + MessageColumns2.state.name() + " = '" +
                SystemFolders.MessageState.NEW.name() + "') AND " + MessageColumns2.userId.name() + " = " + "\"" + account.getId() + "\"" + " AND " + MessageColumns2.isDraft.name() + " = 1";
        // Queries messageUri instead of messagePreviewUri, so each row comes from whatever that
        // URI joins, in a form that JwsMessageInfo.buildFromCursor reads.
        Cursor cursor = getResolver().query(SecureEmailContentProvider.messageUri, null, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                JwsMessageInfo jwsMessageInfo = JwsMessageInfo.buildFromCursor(cursor);
                jwsMessageInfo.needToEncrypt = false;
                if (jwsMessageInfo.attachmentsCount > 0) {
                    String attachmentSelection = AttachmentColumns.messageId.name() + " = ?";
                    Cursor attachmentCursor = getResolver().query(SecureEmailContentProvider.attachmentUri, null, attachmentSelection, new String[]{jwsMessageInfo.itemId}, null);
                    if (attachmentCursor != null) {
                        if (attachmentCursor.moveToFirst())
                            jwsMessageInfo.addAttachments(attachmentCursor);
                        attachmentCursor.close();
                    }
                }
                result.add(jwsMessageInfo);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Finds the account by email through Preferences, then maps each of its contacts that is not
     * DELETED by sync id. An unknown email gives an empty map.
     */
    public static HashMap<String, JwsContactInfo> getContactMap(String accountEmail) {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();
        Account thisAccount = Preferences.getPreferences(context).getAccount(accountEmail);
        HashMap<String, JwsContactInfo> map = new HashMap<>();
        JwsContactInfo jwsContactInfo;
        if (thisAccount != null) {
            Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri, null,
                    ContactColumns.userId.name() + " = ? AND " + ContactColumns.state.name() + " <> " + SystemFolders.MessageState.DELETED.ordinal(), new String[]{String.valueOf(thisAccount.getId())}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    jwsContactInfo = JwsContactUtil.buildFromDBCursor(cursor);
                    // Contacts sharing a sync id collapse to the one read last.
                    map.put(jwsContactInfo.getSyncId(), jwsContactInfo);
                }
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Reconciles the account's stored categories with the server list, keyed by guid. For example,
     * local {a, b} against server {b, c} updates b if it differs, inserts c and deletes a. The
     * batch runs, and the cache reloads, only when something changed.
     */
    public static void syncCategories(List<Category> categories, Account account) throws RemoteException, OperationApplicationException {
        Context context = SecureEmailApplication.getInstance().getApplicationContext();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        String selection = CategoryColumns.userId.name() + " = ?";
        String[] selectionArgs = {String.valueOf(account.getId())};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.categoryUri, null, selection, selectionArgs, null);
        // The cursor is consumed into a map and closed before the loop, so the map alone tracks
        // which local categories remain unmatched.
        Map<String, JwsCategory> localCategories = JwsCategory.buildMapFromCursor(cursor);
        cursor.close();
        for (JwsCategory category : JwsCategory.buildArrayFromCategoryList(categories)) {
            if (localCategories.containsKey(category.guid)) {
                // Removing the matched entry leaves only the categories that the server no longer
                // has, and the loop below deletes those.
                JwsCategory presentCategory = localCategories.remove(category.guid);
                // Only name and color are rewritten when JwsCategory.equals reports a difference.
                if (!presentCategory.equals(category)) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(SecureEmailContentProvider.categoryUri)
                            .withSelection(CategoryColumns.guid.name() + " = ? AND " +
                                    CategoryColumns.userId.name() + " = ?", new String[]{category.guid, String.valueOf(account.getId())});
                    builder.withValue(CategoryColumns.name.name(), category.name);
                    builder.withValue(CategoryColumns.color.name(), category.color.name());
                    operationList.add(builder.build());
                }
            } else {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(SecureEmailContentProvider.categoryUri);
                builder.withValue(CategoryColumns.name.name(), category.name);
                builder.withValue(CategoryColumns.color.name(), category.color.name());
                builder.withValue(CategoryColumns.guid.name(), category.guid);
                // The user id is inserted as a string here, while the selections above bind it as
                // a string argument too.
                builder.withValue(CategoryColumns.userId.name(), String.valueOf(account.getId()));
                operationList.add(builder.build());
            }
        }

        if (!localCategories.isEmpty()) {
            for (JwsCategory category : localCategories.values()) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(SecureEmailContentProvider.categoryUri)
                        .withSelection(CategoryColumns.guid.name() + " = ? AND " +
                                CategoryColumns.userId.name() + " = ?", new String[]{category.guid, String.valueOf(account.getId())});
                operationList.add(builder.build());
            }
        }

        if (!operationList.isEmpty()) {
            context.getContentResolver().applyBatch("com.ixderia.secureemail", operationList);
            MailboxDataCache mailboxDataCache = MailboxDataCache.getInstance(account);
            // Only an existing cache is refreshed. With no cache instance there is nothing to
            // reload.
            if (mailboxDataCache != null)
                mailboxDataCache.reloadCategories();
        }
    }

    /**
     * Records where a key came from, stored as the KeyOrigin ordinal. Reordering the enum
     * constants would change what existing rows mean.
     */
    public static void insertKeyState(long keyId, KeyOrigin state) {
        ContentValues values = new ContentValues();
        values.put(KeyStateColumns.keyId.name(), keyId);
        values.put(KeyStateColumns.state.name(), state.ordinal());
        getResolver().insert(SecureEmailContentProvider.keysUri, values);
    }

    /**
     * Returns the ids of every key stored with the given origin, bound by its ordinal. The list is
     * empty when none match.
     */
    public static ArrayList<Long> getKeyIdsByState(KeyOrigin keyOrigin) {
        ArrayList<Long> keyIdsList = new ArrayList<>();
        String[] columns = {KeyStateColumns.keyId.name()};
        String selection = KeyStateColumns.state.name() + " = ?";
        String[] selectionArgs = {String.valueOf(keyOrigin.ordinal())};
        Cursor cursor = getResolver().query(SecureEmailContentProvider.keysUri, columns, selection, selectionArgs, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(KeyStateColumns.keyId.name());
            while (cursor.moveToNext()) {
                long keyId = cursor.getLong(columnIndex);
                keyIdsList.add(keyId);
            }
            cursor.close();
        }
        return keyIdsList;
    }

    /**
     * Loads every stored key id with its origin. A key listed twice keeps the last row read. An
     * ordinal outside KeyOrigin.values() throws ArrayIndexOutOfBoundsException.
     */
    public static HashMap<Long, KeyOrigin> getKeyStates() {
        HashMap<Long, KeyOrigin> keysMap = new HashMap<>();
        String[] columns = {KeyStateColumns.keyId.name(), KeyStateColumns.state.name()};
        Cursor cursor = getResolver().query(SecureEmailContentProvider.keysUri, columns, null, null, null);
        if (cursor != null) {
            int keyIdIndex = cursor.getColumnIndex(KeyStateColumns.keyId.name());
            int stateIndex = cursor.getColumnIndex(KeyStateColumns.state.name());
            while (cursor.moveToNext()) {
                long keyId = cursor.getLong(keyIdIndex);
                int ordinal = cursor.getInt(stateIndex);
                KeyOrigin keyOrigin = KeyOrigin.values()[ordinal];
                keysMap.put(keyId, keyOrigin);
            }
            cursor.close();
        }
        return keysMap;
    }

    /**
     * Deletes every key-state row for the key id, so no origin is recorded for it afterwards.
     */
    public static void deleteKeyState(long keyId) {
        getResolver().delete(SecureEmailContentProvider.keysUri,  KeyStateColumns.keyId.name() + " = ?", new String[]{String.valueOf(keyId)});
    }

    /**
     * Uses the application object's resolver, so these helpers need no caller-supplied Context.
     */
    private static ContentResolver getResolver() {
        return SecureEmailApplication.getInstance().getContentResolver();
    }

}
