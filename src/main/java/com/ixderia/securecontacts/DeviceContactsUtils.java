/*
 * Reads and writes the device's contacts through the ContactsContract provider, usually scoped to
 * one account. Raw contacts are found by account name, account type and aggregated contact id.
 * Deletes go through URIs flagged as coming from a sync adapter, and inserts and updates apply
 * operation batches that DeviceContactsBuilder builds from a JwsContactInfo. The lookup methods
 * fill a ContactInfo with the matched raw contact's SYNC1 value, account name and ids, then
 * fillRawContacts adds an entry for each other raw contact in the same aggregate, tagged with its
 * account app's package, icon and label. updateContactFromJws falls back to addContact when the
 * account has no raw contact in the aggregate.
 */
package com.ixderia.securecontacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceContactsUtils {

    /**
     * Deletes each raw contact of the given account that belongs to aggregated contact contactId,
     * with one delete call per row found. Raw contacts of other accounts in the same aggregate are
     * left in place. Exceptions are printed, not thrown.
     */
    public static void deleteContactFromDevice(Context context, Account account, long contactId) {
        try {
            String[] projection = new String[]{
                    ContactsContract.RawContacts._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
            };

            String selection = ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                    + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND "
                    + ContactsContract.RawContacts.CONTACT_ID + " = ?";

            String[] selectionArgs = new String[]{
                    account.name,
                    account.type,
                    String.valueOf(contactId)
            };
            Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // The DISPLAY_NAME column is in the projection only so it can be logged here.
                    AppLogger.logDebug("DeviceContactsUtils", "removing " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    final String rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    // Setting CALLER_IS_SYNCADAPTER to true asks the provider to remove the row
                    // outright, instead of only marking it deleted for a later sync.
                    final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(true)).build();
                    context.getContentResolver().delete(rawContactUri, "_id = ?", new String[] { rawId });
                }
                cursor.close();
            }
        } catch (Exception deleteContacts) {
            deleteContacts.printStackTrace();
        }
    }

    /**
     * Removes all raw contacts of the account in one call. Here the account name and type are
     * passed as URI query parameters rather than as a selection, and the provider uses them to
     * limit the delete to that account. The sync-adapter flag makes the removal final.
     */
    public static void deleteAllContactsFromDevice(Context context, Account account) {
        try {
            final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(true)).build();
            context.getContentResolver().delete(rawContactUri, null, null);
        } catch (Exception deleteContacts) {
            deleteContacts.printStackTrace();
        }
    }

    /**
     * Replaces the data rows of this account's raw contact in aggregate contactId with rows built
     * from contactInfo. If the account has no raw contact there, it creates a new one instead.
     * Exceptions are printed, not thrown.
     */
    public static void updateContactFromJws(Context context, Account account, long contactId, JwsContactInfo contactInfo) {
        long rawContactId = getRawContactId(context, account, contactId);
        // getRawContactId returns Long.MIN_VALUE when no row matches, so any negative value means
        // the account has no raw contact in this aggregate.
        if (rawContactId >= 0) {
            // All data rows of the raw contact are removed before the new ones are added, so an
            // update replaces every field rather than merging. The removal runs in the same batch
            // as the inserts, so if the batch below throws, the old data rows stay.
            try {
                ArrayList<ContentProviderOperation> ops = DeviceContactsBuilder.addContactData(context, contactInfo, rawContactId);
                // The delete is put at index 0 so it runs before the builder's inserts in the
                // batch. If it were appended at the end, it would also remove the rows just
                // inserted.
                ops.add(0, ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[] {String.valueOf(rawContactId)})
                        .build());
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception updateJws) {
                updateJws.printStackTrace();
            }
        } else {
            addContact(context, account, contactInfo);
        }
    }

    /**
     * Creates a new raw contact with its data rows in a single applyBatch call. The operations
     * come from DeviceContactsBuilder.buildContact. Exceptions are printed, not thrown.
     */
    public static void addContact(Context context, Account account, JwsContactInfo contactInfo) {
        try {
            ArrayList<ContentProviderOperation> ops = DeviceContactsBuilder.buildContact(context, account, contactInfo);
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception insertJws) {
            insertJws.printStackTrace();
        }
    }

    /**
     * Maps the aggregated contact id of each of the account's raw contacts to the SYNC1 value
     * stored on that raw contact. An empty map is returned when the query finds nothing or returns
     * no cursor.
     */
    public static HashMap<Long, String> getDeviceContacts(Context context, Account account) {
        String[] projection = new String[]{
                ContactsContract.RawContacts.SYNC1,
                ContactsContract.RawContacts.CONTACT_ID
        };
        String selection = ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs = new String[]{
                account.name,
                account.type,
        };
        final Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs,
                null);
        HashMap<Long, String> deviceContactIDs = new HashMap<>();
        if (rawContactsCursor != null) {
            while (rawContactsCursor.moveToNext()) {
                String syncId = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                Long contactID = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                // If two of the account's raw contacts share one aggregate, the later cursor row
                // overwrites the earlier one. For example, rows (5, "a") then (5, "b") leave 5
                // mapped to "b". The order is whatever the provider returns, since no sort order
                // is given.
                deviceContactIDs.put(contactID, syncId);
            }
            rawContactsCursor.close();
        }
        return deviceContactIDs;
    }

    /**
     * Returns the SYNC1 value of raw contact rawId, but only if it belongs to accountType. Returns
     * null when no row matches or when the column itself is null.
     */
    public static String getSyncIdByRawId(Context context, long rawId, String accountType) {
        String syncId = null;
        String[] projection = new String[]{
                ContactsContract.RawContacts.SYNC1
        };
        String selection = ContactsContract.RawContacts._ID + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(rawId),
                accountType
        };
        final Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs,
                null);
        if (rawContactsCursor != null) {
            // _ID identifies a single raw contact, so at most one row matches and the loop keeps
            // that row's value.
            while (rawContactsCursor.moveToNext()) {
                syncId = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
            }
            rawContactsCursor.close();
        }
        return syncId;
    }

    /**
     * Expects uri to point at a raw contact row, because its columns are read by RawContacts
     * names. When the cursor is empty, the fields stay as ContactInfo initializes them, and
     * fillRawContacts still runs with that contactId.
     */
    public static ContactInfo getContactDataByRawContact(Context context, Uri uri) {
        ContactInfo contactInfo = new ContactInfo();
        // The null projection returns all columns, so SYNC1, ACCOUNT_NAME, _ID and CONTACT_ID are
        // all available to read below.
        final Cursor rawContactsCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (rawContactsCursor != null) {
            if (rawContactsCursor.moveToFirst()) {
                contactInfo.syncId = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                contactInfo.accountName = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                contactInfo.rawContactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                contactInfo.contactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }
            rawContactsCursor.close();
        }
        // This runs after rawContactId is set, so fillRawContacts can skip the raw contact that
        // uri points to.
        fillRawContacts(context, contactInfo);
        return contactInfo;
    }

    public static ArrayList<ContactInfo.RawContactEntry> getRawContactsByContactId(Context context, long contactId) {
        return getContactDataByContactId(context, contactId).rawContactEntries;
    }

    /**
     * Only contactId is set before fillRawContacts runs, so the skip check there compares against
     * ContactInfo's initial rawContactId.
     */
    public static ContactInfo getContactDataByContactId(Context context, long contactId) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.contactId = contactId;
        fillRawContacts(context, contactInfo);
        return contactInfo;
    }

    /**
     * Looks up a raw contact by SYNC1 across all accounts. Only the first matching row is read
     * into the result, and the other raw contacts of its aggregate are then added as entries.
     */
    public static ContactInfo getContactDataSyncId(Context context, String syncId) {
        String selection = ContactsContract.RawContacts.SYNC1 + " = ?";
        // String.valueOf turns a null syncId into the text "null", which then matches only rows
        // whose SYNC1 holds that text.
        String[] selectionArgs = new String[]{
                String.valueOf(syncId),
        };
        final Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, selection, selectionArgs,
                null);
        ContactInfo contactInfo = new ContactInfo();
        if (rawContactsCursor != null) {
            if (rawContactsCursor.moveToFirst()) {
                contactInfo.syncId = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                contactInfo.accountName = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                contactInfo.rawContactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                contactInfo.contactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }
            rawContactsCursor.close();

        }
        fillRawContacts(context, contactInfo);
        return contactInfo;
    }

    /**
     * Appends one RawContactEntry to contactInfo for each raw contact in aggregate
     * contactInfo.contactId, except contactInfo.rawContactId. Each entry gets its account name.
     * When the account type matches a registered authenticator, the entry also gets that
     * authenticator's package, icon and app label, and isSecureApp is computed from the package.
     */
    private static void fillRawContacts(Context context, ContactInfo contactInfo) {
        // Retrieve all RawContact entities of the contact
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(contactInfo.contactId),
        };
        final Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, selection, selectionArgs, null);
        // The list of authenticators is fetched once and then scanned for every cursor row.
        AuthenticatorDescription[] accountTypes = AccountManager.get(context).getAuthenticatorTypes();
        PackageManager pm = context.getPackageManager();
        if (rawContactsCursor != null) {
            while (rawContactsCursor.moveToNext()) {
                ContactInfo.RawContactEntry entry = new ContactInfo.RawContactEntry();
                entry.contactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                entry.rawContactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                // Don't add this RawContact if it's the one being viewed by user
                if (entry.rawContactId == contactInfo.rawContactId) {
                    continue;
                }
                entry.accountName = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                String accountType = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                // This is a linear match on account type. Rows whose type matches no authenticator
                // get no package, icon or label set here.
                for (AuthenticatorDescription accountInfo : accountTypes) {
                    if (accountInfo.type.equals(accountType)) {
                        entry.packageName = accountInfo.packageName;
                        try {
                            entry.icon = pm.getDrawable(accountInfo.packageName, accountInfo.iconId, null);
                            ApplicationInfo ai = pm.getApplicationInfo(accountInfo.packageName, 0);
                            entry.appName = pm.getApplicationLabel(ai).toString();
                        } catch (Exception e) {
                            AppLogger.logError(e);
                        }
                        break;
                    }
                }
                // Calling equals on the constant handles a null packageName without throwing. In
                // that case isSecureApp is false.
                entry.isSecureApp = (SecurePackConstants.SECURECHAT_PACKAGE.equals(entry.packageName) ||
                        SecurePackConstants.SECUREEMAIL_PACKAGE.equals(entry.packageName) ||
                        SecurePackConstants.SECUREVOICE_PACKAGE.equals(entry.packageName)
                );
                contactInfo.rawContactEntries.add(entry);
            }
            rawContactsCursor.close();
        }
    }

    /**
     * Deletes all data rows of one raw contact without the sync-adapter flag, which leaves the raw
     * contact row itself in place. Exceptions are printed, not thrown.
     */
    private static void deleteContactDataFromDevice(Context context, long rawContactId) {
        try {
            context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[] {String.valueOf(rawContactId)});
        } catch (Exception deleteJws) {
            deleteJws.printStackTrace();
        }
    }

    /**
     * Returns the _ID of the first raw contact that matches the aggregate, account name and
     * account type. It returns Long.MIN_VALUE as the not-found value, which callers test with >=
     * 0.
     */
    private static long getRawContactId(Context context, Account account, long contactId) {
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(contactId),
                account.name,
                account.type
        };
        final Cursor rawContactsCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (rawContactsCursor != null) {
            if (rawContactsCursor.moveToFirst()) {
                long rawContactId = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                // The cursor is closed here on the found path, and below on the empty path, so
                // both exits release it.
                rawContactsCursor.close();
                return rawContactId;
            }
            rawContactsCursor.close();
        }

        return Long.MIN_VALUE;
    }

    /**
     * Sets STARRED to 1 or clears it to 0 on aggregated contact contactId. Returns the number of
     * rows updated, which is 0 when no contact has that id. Unlike the other write methods, it
     * does not catch provider exceptions.
     */
    public static int markAsFavorite( Context c, long contactId, boolean isFavorite ) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Contacts.STARRED, isFavorite ? 1 : 0);
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String where = ContactsContract.Contacts._ID + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(contactId)};
        int rc = c.getContentResolver().update( uri, cv, where, selectionArgs );
        return rc;
    }

}
