/*
 * Defines the schema of the app's local SQLite store and opens it through SQLCipher's open helper.
 * The Tables enums name each table and its columns, in declaration order. onCreate passes each
 * column enum to createTable together with its primary key and the columns typed INTEGER;
 * SECUREDATA and KEYPASSHRASESTORE are written as literal SQL instead. onUpgrade drops every table
 * listed in Table and reruns onCreate, so any version change discards all stored rows.
 */
package com.ixderia.secureemail.database;

import android.content.Context;

import com.ixderia.secureemail.database.schema.columns.KeyStateColumns;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The local store: its tables, their columns, and the helper that creates them. Column and table
 * names are the enum constant names; toString() of each constant is its name.
 */
public class DatabaseContract extends SQLiteOpenHelper {
    /**
     * File name of the store that the helper opens or creates.
     */
    private static final String DATABASE_NAME = "SecureEmailDB.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which empties every
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The null cursor factory makes the helper use its default cursors.
     */
    public DatabaseContract(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public interface Tables {

        /**
         * onUpgrade drops exactly these names before onCreate runs again. A table created in
         * onCreate but missing here would survive the drop, and its plain CREATE TABLE, which has
         * no IF NOT EXISTS, would then fail.
         */
        enum Table {
            USER,
            MESSAGE_PREVIEW,
            MESSAGE_BODY,
            FOLDER,
            CATEGORY,
            CONTACT,
            SECUREDATA,
            ATTACHMENT,
            KEYPASSHRASESTORE,
            CONVERSATION,
            KEYS,
            EMAIL_AUTOSUGGEST
        }

        // MESSAGE_PREVIEW. No name here may also be a MESSAGE_BODY column: the provider joins
        // both tables and selects every constant unqualified.
        enum MessageColumns2 {
            _id,
            itemId,
            userId,
            subject,
            preview,
            format,
            conversationId,
            conversationIndex,
            folderId,
            state,
            isRead,
            isDraft,
            isTemp,
            attachmentsCount,
            categories,
            fromRecipient,
            toRecipients,
            sentTime,
            receivedTime,
            deviceReceivedTime,
            internetMessageId,
            readReceiptFlags,
            deliveryReceiptFlags,
            deviceDeliveryReceiptFlags
        }

        // CONVERSATION
        enum MessageColumns {
            _id,
            userId,
            cleanSubject,
            conversationId
        }

        // MESSAGE_BODY, keyed by the MESSAGE_PREVIEW _id in messageId
        enum MessageBodyColumn {
            /**
             * messageId is this table's INTEGER PRIMARY KEY, so there is at most one body row for
             * each preview row.
             */
            messageId,
            plainText,
            htmlText,
            ccRecipients,
            bccRecipients,
            retentionDate
        }

        // FOLDER
        enum FolderColumn {
            _id,
            folderId,
            userId,
            name,
            syncStatus,
            standardFolderName,
            synchronize,
            shownInDrawer,
            foldersOrder
        }

        // CONTACT. The phone columns carry the names of JwsContactInfo.PhoneTypes.
        enum ContactColumns {
            _id,
            itemId,
            userId,
            version,
            state,
            photoPath,
            isUserPhoto,
            favorite,
            givenName,
            surname,
            nickname,
            middleName,
            spouseName,
            title,
            notes,
            profession,
            assistantName,
            assistantPhone,
            manager,
            department,
            officeLocation,
            companyName,
            email1Address,
            email1Type,
            email2Address,
            email2Type,
            email3Address,
            email3Type,
            IMAddress,
            IMAddress2,
            IMAddress3,
            birthday,
            weddingAnniversary,
            businessAddress,
            businessAddressCity,
            businessAddressCountry,
            businessAddressPostalCode,
            businessAddressState,
            businessAddressStreet,
            homeAddress,
            homeAddressCity,
            homeAddressCountry,
            homeAddressPostalCode,
            homeAddressState,
            homeAddressStreet,
            otherAddress,
            otherAddressCity,
            otherAddressCountry,
            otherAddressPostalCode,
            otherAddressState,
            otherAddressStreet,
            businessPhone,
            businessPhone2,
            businessFax,
            homePhone,
            homePhone2,
            homeFax,
            mobilePhone,
            callbackPhone,
            carPhone,
            companyPhone,
            otherPhone,
            otherFax
        }

        // ATTACHMENT. messageId holds the message itemId, not a row id.
        enum AttachmentColumns {
            _id,
            userId,
            messageId,
            attachmentId,
            name,
            contentSize,
            contentId,
            isInline,
            contentType,
            contentLocation,
            filePath,
            state
        }

        // CATEGORY
        enum CategoryColumns {
            _id,
            userId,
            name,
            color,
            guid
        }

        // USER. _id is the account id.
        enum UserColumn {
            /**
             * Because _id is the INTEGER PRIMARY KEY, inserting an explicit account id sets the
             * rowid to that id.
             */
            _id,
            passphraseTries,
            syncStatusFolders
        }

        // aliases computed by the provider's conversation list query, not a table
        enum ConversationColumn {
            messagesCount,
            unreadCount,
            me
        }

        // EMAIL_AUTOSUGGEST
        enum RecipientCountColumns {
            /**
             * The table is created with no primary key, so rows are keyed only by SQLite's
             * implicit rowid, and the schema puts no uniqueness on userId and recipient.
             */
            userId,
            recipient,
            count
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only _id and passphraseTries are integers here; syncStatusFolders is stored as TEXT.
        createTable(db, Tables.Table.USER, Tables.UserColumn.values(), Tables.UserColumn._id,
                Tables.UserColumn.passphraseTries);
        // Ids, flags and times are typed INTEGER. Columns not listed, such as folderId, state and
        // format, are created as TEXT.
        createTable(db, Tables.Table.MESSAGE_PREVIEW, Tables.MessageColumns2.values(), Tables.MessageColumns2._id,
                Tables.MessageColumns2.userId,
                Tables.MessageColumns2.conversationId,
                Tables.MessageColumns2.isRead,
                Tables.MessageColumns2.isDraft,
                Tables.MessageColumns2.isTemp,
                Tables.MessageColumns2.attachmentsCount,
                Tables.MessageColumns2.sentTime,
                Tables.MessageColumns2.receivedTime,
                Tables.MessageColumns2.deviceReceivedTime,
                Tables.MessageColumns2.readReceiptFlags,
                Tables.MessageColumns2.deliveryReceiptFlags,
                Tables.MessageColumns2.deviceDeliveryReceiptFlags);
        // retentionDate is the only integer besides the key. The recipient and body columns are
        // TEXT.
        createTable(db, Tables.Table.MESSAGE_BODY, Tables.MessageBodyColumn.values(), Tables.MessageBodyColumn.messageId,
                Tables.MessageBodyColumn.retentionDate);
        createTable(db, Tables.Table.FOLDER, Tables.FolderColumn.values(), Tables.FolderColumn._id,
                Tables.FolderColumn.userId,
                Tables.FolderColumn.synchronize,
                Tables.FolderColumn.shownInDrawer,
                Tables.FolderColumn.foldersOrder);
        createTable(db, Tables.Table.CATEGORY, Tables.CategoryColumns.values(), Tables.CategoryColumns._id,
                Tables.CategoryColumns.userId);
        // Every contact column not listed here, including all phone, address and email fields, is
        // created as TEXT.
        createTable(db, Tables.Table.CONTACT, Tables.ContactColumns.values(), Tables.ContactColumns._id,
                Tables.ContactColumns.userId,
                Tables.ContactColumns.version,
                Tables.ContactColumns.state,
                Tables.ContactColumns.isUserPhoto,
                Tables.ContactColumns.favorite);
        // SECUREDATA has no column enum, so its one-column table is written directly.
        db.execSQL("CREATE TABLE " + Tables.Table.SECUREDATA + " (_id INTEGER PRIMARY KEY)");
        createTable(db, Tables.Table.ATTACHMENT, Tables.AttachmentColumns.values(), Tables.AttachmentColumns._id,
                Tables.AttachmentColumns.userId,
                Tables.AttachmentColumns.contentSize,
                Tables.AttachmentColumns.isInline);
        // Written directly like SECUREDATA, with an integer userId next to its key.
        db.execSQL("CREATE TABLE " + Tables.Table.KEYPASSHRASESTORE + " (_id INTEGER PRIMARY KEY, userId INTEGER)");
        createTable(db, Tables.Table.CONVERSATION, Tables.MessageColumns.values(), Tables.MessageColumns._id,
                Tables.MessageColumns.userId);
        // With a null primary key no column is declared the key, so keyId is a plain INTEGER
        // column. Nothing in the schema stops two rows from sharing a keyId.
        createTable(db, Tables.Table.KEYS, KeyStateColumns.values(), null,
                KeyStateColumns.keyId, KeyStateColumns.state);
        createTable(db, Tables.Table.EMAIL_AUTOSUGGEST, Tables.RecipientCountColumns.values(), null,
                Tables.RecipientCountColumns.userId,
                Tables.RecipientCountColumns.count);
    }

    /**
     * The store is rebuilt: every table is dropped and created again with the current columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Iterates over every constant in Table, so all twelve tables are dropped. IF EXISTS lets
        // the drop pass for a table that was never created.
        for (Tables.Table table : Tables.Table.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreates every table with the columns the enums declare now.
        onCreate(db);
    }

    /**
     * Columns are TEXT unless listed in integerColumns; primaryKey (may be null) becomes the
     * INTEGER PRIMARY KEY, so it is the rowid that inserts return.
     */
    private static void createTable(SQLiteDatabase db, Tables.Table table, Enum<?>[] columns, Enum<?> primaryKey,
                                    Enum<?>... integerColumns) {
        // Wraps the varargs array as a list so contains can be used. Enum constants compare by
        // identity, so passing a constant of another enum matches nothing.
        List<Enum<?>> integers = Arrays.asList(integerColumns);
        // Worked example: the CATEGORY call builds "CREATE TABLE CATEGORY (_id INTEGER PRIMARY
        // KEY, userId INTEGER, name TEXT, color TEXT, guid TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.name()).append(" (");
        // Columns are emitted in enum declaration order, so reordering constants reorders the
        // table's columns.
        for (int i = 0; i < columns.length; i++) {
            Enum<?> column = columns[i];
            // Writes a separator before every column except the first, so no trailing comma is
            // left.
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(column.name());
            // The key test comes before the integer test, so a key that is also listed among the
            // integers still gets only INTEGER PRIMARY KEY.
            if (column == primaryKey) {
                sql.append(" INTEGER PRIMARY KEY");
            } else if (integers.contains(column)) {
                sql.append(" INTEGER");
            } else if (column == Tables.FolderColumn.standardFolderName) {
                // A user folder has no standard name: '' keeps it in "standardFolderName <> ?" filters.
                sql.append(" TEXT DEFAULT ''");
            } else {
                // Other TEXT columns have no default, so a row inserted without them holds NULL.
                sql.append(" TEXT");
            }
        }
        // Closes the column list and runs the statement. A failure throws from inside onCreate.
        db.execSQL(sql.append(")").toString());
    }
}
