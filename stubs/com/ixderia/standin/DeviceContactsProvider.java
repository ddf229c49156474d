// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric does not have.
package com.ixderia.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's address book in an in-memory database, served on the ContactsContract URIs the app
 * uses: raw_contacts[/#], data[/#], data/emails and contacts[/#].
 * <ul>
 * <li>Each raw contact gets a contact of its own (raw contacts are never joined).</li>
 * <li>Data rows are read with the columns of their raw contact and contact (contact_id, account,
 * sync1..4, display_name, starred, photo), as the provider's data view serves them.</li>
 * <li>The display name is the structured name's display name, or its given and family name.</li>
 * <li>A raw contact deleted by a sync adapter (caller_is_syncadapter=true) is removed with its data;
 * otherwise it is only marked deleted and no longer read. account_name and account_type query
 * parameters narrow a raw contact delete to that account.</li>
 * </ul>
 * Every change is reported on RawContacts.CONTENT_URI (observers of the authority see it too).
 * A test registers it: Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class DeviceContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final int DATUM = 4;
    private static final int EMAILS = 5;
    private static final int CONTACTS = 6;
    private static final int CONTACT = 7;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        String authority = ContactsContract.AUTHORITY;
        mMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        mMatcher.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        mMatcher.addURI(authority, "data", DATA);
        mMatcher.addURI(authority, "data/emails", EMAILS);
        mMatcher.addURI(authority, "data/#", DATUM);
        mMatcher.addURI(authority, "contacts", CONTACTS);
        mMatcher.addURI(authority, "contacts/#", CONTACT);
        mDatabase = SQLiteDatabase.create(null);
        // The contacts table lacks columns the platform provider serves, such as lookup and
        // has_phone_number, so a projection or selection naming them fails here instead of
        // returning values.
        mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, photo_thumb_uri TEXT)");
        // raw_contacts has no dirty or version column, so RawContacts.DIRTY and
        // RawContacts.VERSION cannot be read here, and changes by callers that are not sync
        // adapters are not flagged dirty as the platform provider flags them.
        mDatabase.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " display_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        mDatabase.execSQL(data.append(", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)").toString());
        // Rows marked deleted are left out of this view, while the platform provider still returns
        // them on raw_contacts until a sync adapter removes them.
        mDatabase.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, c.starred FROM raw_contacts r"
                + " JOIN contacts c ON r.contact_id = c._id WHERE r.deleted = 0");
        mDatabase.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type,"
                + " r.sourceid, r.sync1, r.sync2, r.sync3, r.sync4, r.display_name, c.starred, c.photo_uri,"
                + " c.photo_thumb_uri, 1 AS in_default_directory, 1 AS in_visible_group FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id"
                + " WHERE r.deleted = 0");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String view;
        switch (match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                view = "view_raw_contacts";
                break;
            case CONTACTS:
            case CONTACT:
                view = "contacts";
                break;
            case EMAILS:
                where = and(where, "mimetype = ?");
                args.add(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                view = "view_data";
                break;
            default:
                view = "view_data";
        }
        return mDatabase.query(view, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            default:
                // data/# and data/emails also get the data directory type here, whereas the
                // platform provider gives each of those a type of its own.
                return ContactsContract.Data.CONTENT_TYPE;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (match(uri)) {
            case RAW_CONTACTS: {
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", mDatabase.insertOrThrow("contacts", "display_name", new ContentValues()));
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        mDatabase.insertOrThrow("raw_contacts", null, raw));
                break;
            }
            case DATA:
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        mDatabase.insertOrThrow("data", null, values));
                updateDisplayNames();
                break;
            default:
                throw new UnsupportedOperationException("Insert not served on " + uri);
        }
        changed();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count;
        switch (match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                count = mDatabase.update("raw_contacts", values, where, args.toArray(new String[0]));
                break;
            case CONTACTS:
            case CONTACT:
                count = mDatabase.update("contacts", values, where, args.toArray(new String[0]));
                break;
            case DATA:
            case DATUM:
                count = mDatabase.update("data", values, where, args.toArray(new String[0]));
                updateDisplayNames();
                break;
            default:
                throw new UnsupportedOperationException("Update not served on " + uri);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        int count;
        switch (match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
                    String raw = "SELECT _id FROM raw_contacts" + (where != null ? " WHERE " + where : "");
                    mDatabase.delete("data", "raw_contact_id IN (" + raw + ")", whereArgs);
                    count = mDatabase.delete("raw_contacts", where, whereArgs);
                    mDatabase.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                } else {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    count = mDatabase.update("raw_contacts", deleted, where, whereArgs);
                }
                break;
            case DATA:
            case DATUM:
                count = mDatabase.delete("data", where, whereArgs);
                updateDisplayNames();
                break;
            // Deleting through contacts or contacts/# throws here, whereas the platform provider
            // deletes the contact together with its raw contacts.
            default:
                throw new UnsupportedOperationException("Delete not served on " + uri);
        }
        changed();
        return count;
    }

    private int match(Uri uri) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * The caller's selection, narrowed to the row id of an item URI and to the account named in
     * the query parameters; its arguments are collected in args.
     */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        String where = selection != null && !selection.isEmpty() ? "(" + selection + ")" : null;
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        int match = match(uri);
        if (match == RAW_CONTACT || match == DATUM || match == CONTACT) {
            where = and(where, "_id = ?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (match == RAW_CONTACTS) {
            for (String column : new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}) {
                String value = uri.getQueryParameter(column);
                if (value != null) {
                    where = and(where, column + " = ?");
                    args.add(value);
                }
            }
        }
        return where;
    }

    private static String and(String where, String clause) {
        return where == null ? clause : where + " AND " + clause;
    }

    private void updateDisplayNames() {
        // Only a structured name row sets the name here; the platform provider falls back to other
        // data such as a nickname, email address or phone number, so a raw contact without a
        // structured name gets a null display name in this stub.
        mDatabase.execSQL("UPDATE raw_contacts SET display_name = (SELECT COALESCE(NULLIF(data1, ''),"
                + " TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, ''))) FROM data"
                + " WHERE data.raw_contact_id = raw_contacts._id AND mimetype = ? LIMIT 1)",
                new Object[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        mDatabase.execSQL("UPDATE contacts SET display_name = (SELECT display_name FROM raw_contacts"
                + " WHERE raw_contacts.contact_id = contacts._id LIMIT 1)");
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
    }
}
