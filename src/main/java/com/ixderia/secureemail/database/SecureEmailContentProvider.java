/*
 * Exposes the app's SQLCipher mail database through Android's ContentProvider interface, routing
 * each request by its content URI. onCreate pulls the shared database from the app component.
 * After that, query and delete first check for special URIs: message and conversation lists, the
 * folder list, joined messages, clear-all and clear-account. Those run hand-built SQL, and any
 * other URI is read as a table name taken from its first path segment. Writes notify observers of
 * the URI they were given so cursors on it can reload, and every operation needs onCreate to have
 * run first.
 */
package com.ixderia.secureemail.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.ixderia.secureemail.database.DatabaseContract.Tables.ConversationColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageBodyColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.DatabaseContract.Tables.Table;
import com.ixderia.secureemail.database.DatabaseContract.Tables.UserColumn;
import com.ixderia.secureemail.di.AppComponentHolder;
import com.ixderia.secureemail.util.StringUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class SecureEmailContentProvider extends ContentProvider {
    /**
     * Each URI is the authority plus one path segment. For the table-backed ones that segment is
     * the Table enum's name, which the generic branches read back with getPathSegments().get(0),
     * so the USER URI reaches the USER table; the other segments only mean something to the
     * equality checks in query and delete.
     */
    public static final Uri userUri;
    @Deprecated
    public static final Uri messageUri;
    public static final Uri messagePreviewUri;
    public static final Uri messageBodyUri;
    public static final Uri folderUri;
    public static final Uri folderListUri;
    public static final Uri categoryUri;
    public static final Uri contactUri;
    public static final Uri secureDataUri;
    public static final Uri attachmentUri;
    public static final Uri keyPassphraseStoreUri;
    public static final Uri clearAllUri;
    public static final Uri clearAccountUri;
    public static final Uri messagesListUri;
    public static final Uri conversationUri;
    public static final Uri conversationListUri;
    public static final Uri keysUri;
    public static final Uri emailAutosuggestUri;

    static {
        userUri = Uri.parse("content://com.ixderia.secureemail/" + Table.USER.name());
        messageUri = Uri.parse("content://com.ixderia.secureemail/MESSAGE");
        messagePreviewUri = Uri.parse("content://com.ixderia.secureemail/" + Table.MESSAGE_PREVIEW.name());
        messageBodyUri = Uri.parse("content://com.ixderia.secureemail/" + Table.MESSAGE_BODY.name());
        folderUri = Uri.parse("content://com.ixderia.secureemail/" + Table.FOLDER.name());
        folderListUri = Uri.parse("content://com.ixderia.secureemail/FOLDER_LIST");
        categoryUri = Uri.parse("content://com.ixderia.secureemail/" + Table.CATEGORY.name());
        contactUri = Uri.parse("content://com.ixderia.secureemail/" + Table.CONTACT.name());
        secureDataUri = Uri.parse("content://com.ixderia.secureemail/" + Table.SECUREDATA.name());
        attachmentUri = Uri.parse("content://com.ixderia.secureemail/" + Table.ATTACHMENT.name());
        keyPassphraseStoreUri = Uri.parse("content://com.ixderia.secureemail/" + Table.KEYPASSHRASESTORE.name());
        clearAllUri = Uri.parse("content://com.ixderia.secureemail/CLEAR_ALL");
        clearAccountUri = Uri.parse("content://com.ixderia.secureemail/CLEAR_ACCOUNT");
        messagesListUri = Uri.parse("content://com.ixderia.secureemail/MESSAGES_LIST");
        conversationUri = Uri.parse("content://com.ixderia.secureemail/" + Table.CONVERSATION.name());
        conversationListUri = Uri.parse("content://com.ixderia.secureemail/CONVERSATION_LIST");
        keysUri = Uri.parse("content://com.ixderia.secureemail/" + Table.KEYS.name());
        emailAutosuggestUri = Uri.parse("content://com.ixderia.secureemail/" + Table.EMAIL_AUTOSUGGEST.name());
    }

    /**
     * Set by ProviderMembersInjector inside onCreate; every query and write below reads it, so
     * none of them works before onCreate has run.
     */
    public SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The holder builds its component on first use with this provider's context, and the
        // injector then stores the database, which the factory never lets be null, so result is
        // true whenever inject returns without throwing.
        AppComponentHolder.getComponent(getContext()).inject(this);

        boolean result = database != null;
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // URIs are compared whole, so a list URI with an extra path segment falls through to the
        // table branch. For the message and conversation lists the first projection entry is not a
        // column but a row limit, e.g. projection {"20"} yields LIMIT 20, and any further entries
        // are ignored.
        if (uri.equals(messagesListUri))
            cursor = queryMessagePreviews(selection, selectionArgs, sortOrder, projection != null && projection.length > 0 ? projection[0] : null);
        else if (uri.equals(conversationListUri))
            cursor = queryConversations(selection, selectionArgs, sortOrder, projection != null && projection.length > 0 ? projection[0] : null);
        else if (uri.equals(folderListUri))
            cursor = queryFolders(selection, selectionArgs, sortOrder);
        else if (uri.equals(messageUri))
            cursor = queryMessages(projection, selection, selectionArgs, sortOrder);
        else
            cursor = database.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    /**
     * Joins MESSAGE_PREVIEW to MESSAGE_BODY in one raw query, returning preview columns together
     * with body text and recipient fields for each message that has a body row.
     */
    private Cursor queryMessages(String[] projection,
                                 String selection,
                                 String[] selectionArgs,
                                 String sortOrder) {
        String queryString = "SELECT ";
        // A given projection is joined with commas exactly as written, e.g. {subject, plainText}
        // gives SELECT subject, plainText, and the names are not table-qualified.
        if (projection != null) {
            for (int i = 0; i < projection.length; i++) {
                queryString += projection[i] + (i == projection.length - 1 ? "" : ", ");
            }
        } else {
            // Without a projection every MessageColumns2 name is selected, each followed by a
            // comma, and the five body columns close the list with no trailing comma.
            for (MessageColumns2 messageColumns : MessageColumns2.values()) {
                queryString += (messageColumns.name() + ", ");
            }
            queryString += (MessageBodyColumn.bccRecipients.name() + ", ");
            queryString += (MessageBodyColumn.retentionDate.name() + ", ");
            queryString += (MessageBodyColumn.plainText.name() + ", ");
            queryString += (MessageBodyColumn.htmlText.name() + ", ");
            queryString += (MessageBodyColumn.ccRecipients.name());
        }

        queryString += " FROM " + Table.MESSAGE_BODY.name() + ", " + Table.MESSAGE_PREVIEW.name();
        queryString += " WHERE ";
        // The WHERE clause always begins with the join condition, so the caller's selection is
        // only AND-ed onto it, and selectionArgs bind the placeholders inside that selection
        // alone.
        queryString += Table.MESSAGE_PREVIEW.name() + "." + MessageColumns2._id.name() + " = " + Table.MESSAGE_BODY.name() + "." + MessageBodyColumn.messageId.name();
        if (!StringUtils.isNullOrEmpty(selection))
            queryString += " AND " + selection;
        if (!StringUtils.isNullOrEmpty(sortOrder))
            queryString += " ORDER BY " + sortOrder;
        return database.rawQuery(queryString, selectionArgs);
    }

    // selectionArgs holds the user id at [0] and the standard folder name at [1], used for the "me" count
    private Cursor queryConversations(String selection,
                                      String[] selectionArgs,
                                      String sortOrder,
                                      String limit) {
        // Builds one row per conversation. groupedmp aggregates the matching previews per
        // conversationId: latest sentTime, message count, summed isRead and summed attachment
        // counts. Joining on conversationId plus sentTime = MaxDateTime takes display fields from
        // the newest preview, and the outer GROUP BY keeps one row even if two messages share that
        // time. distinctmp counts the conversation's messages in the folder found by standard name
        // and user id, and the LEFT OUTER JOIN leaves me null when there are none. E.g. a
        // three-message thread with two in that folder gives messagesCount 3 and me 2.
        String sql =
                "SELECT  mp." + MessageColumns2._id.name() + ", " +
                        " mp." + MessageColumns2.conversationId.name() + ", " +
                        " groupedmp." + MessageColumns2.attachmentsCount.name() + ", " +
                        " groupedmp." + ConversationColumn.messagesCount.name() + ", " +// messages per conversation
                        " groupedmp." + ConversationColumn.unreadCount.name() + ", " +
                        " distinctmp." + ConversationColumn.me.name() + ", " +

                        " mp." + MessageColumns2.itemId.name() + ", " +
                        " mp." + MessageColumns2.fromRecipient.name() + ", " +
                        " mp." + MessageColumns2.toRecipients.name() + ", " +
                        " mp." + MessageColumns2.subject.name() + ", " +
                        " mp." + MessageColumns2.preview.name() + ", " +
                        " mp." + MessageColumns2.sentTime.name() + ", " +
                        " mp." + MessageColumns2.receivedTime.name() + ", " +
                        " mp." + MessageColumns2.isRead.name() + ", " +
                        " mp." + MessageColumns2.isDraft.name() + ", " +
                        " mp." + MessageColumns2.categories.name() + ", " +
                        " mp." + MessageColumns2.folderId.name() + ", " +
                        " mp." + MessageColumns2.isTemp.name() + ", " +
                        " mp." + MessageColumns2.state.name() + ", " +
                        " mp." + MessageColumns2.readReceiptFlags.name() + ", " +
                        " mp." + MessageColumns2.deliveryReceiptFlags.name() + ", " +
                        " mp." + MessageColumns2.deviceDeliveryReceiptFlags.name() +

                        " FROM " + Table.MESSAGE_PREVIEW.name() + " mp " +
                        " INNER JOIN " +
                        "(SELECT " + MessageColumns2.conversationId.name() + ", " +
                        "MAX(" + MessageColumns2.sentTime.name() + ") AS MaxDateTime" + ", " +
                        "COUNT(" + MessageColumns2.conversationId.name() + ") as " + ConversationColumn.messagesCount.name() + ", " +
                        " SUM(" + MessageColumns2.isRead.name() + ") as " + ConversationColumn.unreadCount.name() + ", " +
                        " SUM(" + MessageColumns2.attachmentsCount.name() + ") as " + MessageColumns2.attachmentsCount.name() + " FROM " + Table.MESSAGE_PREVIEW.name() +
                        " WHERE (" + selection + ")" +
                        " GROUP BY " + MessageColumns2.conversationId.name() + ") groupedmp " +
                        "ON mp.conversationId = groupedmp.conversationId \n" +
                        "AND mp.sentTime = groupedmp.MaxDateTime " +
                        "LEFT OUTER JOIN " +
                        "(SELECT " + MessageColumns2.conversationId.name() + ", " +
                        " COUNT(" + MessageColumns2.conversationId.name() + ")" +
                        " as " + ConversationColumn.me.name() +
                        " FROM " + Table.MESSAGE_PREVIEW.name() +
                        " WHERE  " + MessageColumns2.folderId.name() + " = ( " +
                        "SELECT " + MessageColumns2.folderId.name() +
                        " FROM " + Table.FOLDER.name() +
                        " WHERE " + FolderColumn.standardFolderName.name() + " = ? " + " AND " + MessageColumns2.userId.name() + " = ?) " +
                        " AND (" + selection + ")" +
                        " GROUP BY " + MessageColumns2.conversationId.name() + ") distinctmp " +
                        " ON mp.conversationId = distinctmp.conversationId " +
                        " GROUP BY mp." + MessageColumns2.conversationId.name() + " " +
                        "ORDER BY mp." + sortOrder +
                        (StringUtils.isNullOrEmpty(limit) ? "" : " LIMIT " + limit);


        // Only the two folder-lookup placeholders are bound, with user id and folder name swapped
        // into SQL order. selection is therefore pasted into both subqueries as literal text and
        // must hold no ? of its own, and selectionArgs needs at least two entries. sortOrder is
        // prefixed with mp., so it must start with a MESSAGE_PREVIEW column: sentTime DESC becomes
        // mp.sentTime DESC.
        return database.rawQuery(sql, new String[]{selectionArgs[1], selectionArgs[0]});
    }

    // folders with the number of their unread, not deleted messages as messageCount
    private Cursor queryFolders(String selection, String[] selectionArgs, String sortOrder) {

        // Each folder row carries messageCount from a correlated subquery counting previews in
        // that folder with isRead = 0 and a state other than the DELETED name. selection and
        // sortOrder are inserted without checks, so both must be non-empty SQL fragments for the
        // statement to parse.
        String sql = "SELECT " + Table.FOLDER.name() + "." + FolderColumn._id.name() + ", " +
                Table.FOLDER.name() + "." + FolderColumn.folderId.name() + ", " +
                Table.FOLDER.name() + "." + FolderColumn.userId.name() + ", " +
                Table.FOLDER.name() + "." + FolderColumn.name.name() + ", " +
                Table.FOLDER.name() + "." + FolderColumn.syncStatus.name() + ", " +
                Table.FOLDER.name() + "." + FolderColumn.standardFolderName.name() + ", " +
                " (SELECT COUNT(" + Table.MESSAGE_PREVIEW.name() + "." + MessageColumns2._id.name() + ") " +

                " FROM " + Table.MESSAGE_PREVIEW.name() + " WHERE "
                + Table.MESSAGE_PREVIEW.name() + "." + MessageColumns2.isRead.name() + " = 0 AND " + MessageColumns2.state.name() + " <> \"" + SystemFolders.MessageState.DELETED.name() + "\" AND "
                + Table.MESSAGE_PREVIEW.name() + "." + MessageColumns2.folderId.name() + " = " + Table.FOLDER.name() + "." + FolderColumn.folderId.name()
                + ") AS messageCount "

                + "FROM " + Table.FOLDER.name() + " WHERE " +
                selection + " ORDER BY " + sortOrder;
        // selectionArgs bind only placeholders in the caller's selection, the sole part of this
        // statement that can hold any.
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Reads MESSAGE_PREVIEW alone through the ordinary query method, so selectionArgs, sortOrder
     * and limit pass straight to SQLiteDatabase.query, and a null limit means no LIMIT clause.
     */
    private Cursor queryMessagePreviews(String selection,
                                        String[] selectionArgs,
                                        String sortOrder,
                                        String limit) {

        String tableName = Table.MESSAGE_PREVIEW.name();
        // The caller's projection never reaches this method, so these columns are the ones
        // returned.
        String[] maxColumns = new String[]{
                MessageColumns2._id.name(),
                MessageColumns2.itemId.name(),
                MessageColumns2.fromRecipient.name(),
                MessageColumns2.toRecipients.name(),
                MessageColumns2.subject.name(),
                MessageColumns2.preview.name(),
                MessageColumns2.conversationId.name(),
                MessageColumns2.sentTime.name(),
                MessageColumns2.readReceiptFlags.name(),
                MessageColumns2.deliveryReceiptFlags.name(),
                MessageColumns2.isRead.name(),
                MessageColumns2.attachmentsCount.name(),
                MessageColumns2.isDraft.name(),
                MessageColumns2.categories.name(),
                MessageColumns2.receivedTime.name(),
                MessageColumns2.state.name(),
                MessageColumns2.folderId.name(),
                MessageColumns2.isTemp.name(),
                MessageColumns2.deviceDeliveryReceiptFlags.name()
        };
        // Parentheses keep the caller's selection together, e.g. a OR b becomes ( a OR b ) AND
        // state <> the DELETED name, so an OR cannot get past the deleted filter.
        String selection1 = "( " + selection + " ) AND " + MessageColumns2.state.name() + " <> \"" + SystemFolders.MessageState.DELETED.name() + "\"";
        Cursor c = database.query(tableName, maxColumns, selection1, selectionArgs, null, null, sortOrder, limit);
        return c;
    }


    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = uri.getPathSegments().get(0);

        // replace inserts the row or, when a unique constraint conflicts, removes the old row and
        // inserts the new one, returning the new row id or -1 on failure.
        long id = database.replace(tableName, "quake", values);

        // If record is added successfully
        if (id > 0) {
            // The returned URI is the request URI with the id appended, e.g. USER with id 5 ends
            // in USER/5, while observers are notified on the URI without the id.
            Uri _uri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(uri, null);
            return _uri;
        }
        // An id of 0 or below, including the -1 failure value, ends here as an SQLException
        // instead of a URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = 0;
        // Clearing all runs the same selection against each Table value in enum order, so a null
        // selection empties every table, and the count sums rows from all of them.
        if (uri.equals(clearAllUri)) {
            for (Table table : Table.values()) {
                delCount += database.delete(table.name(), selection, selectionArgs);
            }

        } else if (uri.equals(clearAccountUri)) {
            delCount += deleteUserData(selection, selectionArgs);

        } else {
            String tableName = uri.getPathSegments().get(0);
            delCount += database.delete(tableName, selection, selectionArgs);
        }
        // Unlike update, delete notifies observers even when nothing was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    /**
     * Removes data tied to the first USER row matched by selection, then the matched USER rows. It
     * returns the sum of the database.delete counts; bodies removed through execSQL are not
     * counted because execSQL reports no row count.
     */
    private int deleteUserData(String selection, String[] selectionArgs) {
        int delCount = 0;
        Cursor userCursor = database.query(Table.USER.name(), null, selection, selectionArgs, null, null, null);
        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                String userId = userCursor.getString(userCursor.getColumnIndex(UserColumn._id.name()));
                // message bodies are found through the user's message previews
                database.execSQL("DELETE FROM " + Table.MESSAGE_BODY.name() + " WHERE " + MessageBodyColumn.messageId.name() + " IN (SELECT " + MessageColumns2._id.name() + " FROM " + Table.MESSAGE_PREVIEW.name() + " WHERE " + MessageColumns2.userId.name() + " = " + userId + ");");
                // This loop runs after the body delete because it removes the MESSAGE_PREVIEW rows
                // that the body delete's subquery reads; in the reverse order the user's bodies
                // would be left behind. Every table it touches, all but USER, SECUREDATA,
                // MESSAGE_BODY and KEYS, is filtered on a userId column.
                for (Table table : Table.values()) {
                    if (table != Table.USER && table != Table.SECUREDATA && table != Table.MESSAGE_BODY && table != Table.KEYS)
                        delCount += database.delete(table.name(), MessageColumns2.userId.name() + " = ?", new String[]{userId});
                }
                // USER rows go last and are matched by the original selection rather than by
                // userId.
                delCount += database.delete(Table.USER.name(), selection, selectionArgs);
            }
            // The cursor is closed whether or not a user matched, and a null cursor skips all
            // deletion and returns 0.
            userCursor.close();
        }
        return delCount;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        String tableName = uri.getPathSegments().get(0);

        count += database.update(tableName, values, selection, selectionArgs);


        // Observers hear about an update only when at least one row changed, so a selection
        // matching nothing triggers no reload.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }


        return count;
    }

}
