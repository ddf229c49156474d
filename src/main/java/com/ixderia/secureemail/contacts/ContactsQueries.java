/*
 * Builds the queries behind the contact lists and turns device contact data rows into contact
 * objects. createSearchLoader queries the app's own contact table for one user, and
 * createAllContactsLoader reads the ContactsContract data table; both return loaders rather than
 * cursors. parseContacts takes a cursor of the second kind, where each row is one data item, and
 * folds the rows into one JwsContactInfo per CONTACT_ID. It returns those objects filtered and
 * sorted by name, with the same ordering that compare applies outside a stream.
 */
package com.ixderia.secureemail.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ContactsQueries {
    /**
     * Rows must belong to userId and not be in the DELETED state. With showFavorites, only rows
     * whose favorite column is 1 remain, and a non-empty searchText adds a substring match on the
     * name, nickname and three email columns. The cursor is sorted by givenName and, with a null
     * projection, carries every column.
     */
    public static android.support.v4.content.CursorLoader createSearchLoader(final Context context, final long userId, String searchText, boolean showFavorites) {
        // userId is bound through the one selection argument, but the deleted state is written in
        // as the enum's ordinal, so the state column must hold MessageState ordinals.
        String selection = DatabaseContract.Tables.ContactColumns.userId.name() + " = ? AND " +
                DatabaseContract.Tables.ContactColumns.state.name() + " <> " + SystemFolders.MessageState.DELETED.ordinal();
        if (showFavorites) {
            selection += " AND " + DatabaseContract.Tables.ContactColumns.favorite.name() + " = 1";
        }
        String sortOrder = DatabaseContract.Tables.ContactColumns.givenName.name() + " ASC ";

        // Null or empty text skips the text filter, so the loader returns every non-deleted
        // contact of the user.
        if (!StringUtils.isNullOrEmpty(searchText)) {
            // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside, so
            // it can go straight into the SQL text; for example o'b becomes '%o''b%'. It is
            // inlined because selectionArgs holds only the userId placeholder.
            searchText = DatabaseUtils.sqlEscapeString("%" + searchText + "%");
            selection += " AND (" +
                    DatabaseContract.Tables.ContactColumns.givenName.name() + " LIKE " + searchText + "  OR " +
                    DatabaseContract.Tables.ContactColumns.surname.name() + " LIKE " + searchText + " OR " +
                    DatabaseContract.Tables.ContactColumns.nickname.name() + " LIKE " + searchText + " OR " +
                    DatabaseContract.Tables.ContactColumns.email1Address.name() + " LIKE " + searchText + " OR " +
                    DatabaseContract.Tables.ContactColumns.email2Address.name() + " LIKE " + searchText + " OR " +
                    DatabaseContract.Tables.ContactColumns.email3Address.name() + " LIKE " + searchText + " )";
        }

        String[] selectionArgs = new String[] {
                String.valueOf(userId)
        };

        Uri uri = SecureEmailContentProvider.contactUri;
        return new android.support.v4.content.CursorLoader(context, uri, null, selection, selectionArgs, sortOrder);
    }

    /**
     * Keeps only data rows with a non-null DATA1 whose MIME type is email, nickname, organization,
     * structured name or one of the three app profile types, sorted by display name. These seven
     * kinds are exactly the ones parseContacts handles.
     */
    public static android.support.v4.content.CursorLoader createAllContactsLoader(Context context, boolean showFavoritesOnly) {
        Uri lookupUri = ContactsContract.Data.CONTENT_URI;
        // Email.MIMETYPE, Nickname.MIMETYPE and the rest are all the inherited Data.MIMETYPE
        // column, so the seven clauses test one column against seven values. The placeholders bind
        // in order to selectionArgs, so a new type needs a new ? and a new argument in the same
        // position.
        String selection = ContactsContract.Data.DATA1 + " IS NOT NULL AND ( " +
                CommonDataKinds.Email.MIMETYPE + " = ? OR " +
                CommonDataKinds.Nickname.MIMETYPE + " = ? OR " +
                CommonDataKinds.Organization.MIMETYPE + " = ? OR " +
                CommonDataKinds.StructuredName.MIMETYPE + " = ? OR " +
                ContactsContract.Data.MIMETYPE + " = ? OR " +
                ContactsContract.Data.MIMETYPE + " = ? OR " +
                ContactsContract.Data.MIMETYPE + " = ? )";

        String[] selectionArgs = new String[] {
                CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile",
                "vnd.android.cursor.item/vnd.ixderia.securechat.android.profile",
                "vnd.android.cursor.item/vnd.ixderia.securevoice.android.profile",
        };

        String sortOrder = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " ASC";

        if (showFavoritesOnly) {
            // STARRED is a contact-level column present on every data row, so this drops all rows
            // of unstarred contacts, not only their name rows.
            selection += " AND " + CommonDataKinds.StructuredName.STARRED + " = 1";
        }

        // Restrict to the default directory or to visible groups, depending on the API level
        if (Build.VERSION.SDK_INT >= 21) {
            selection += " AND " + ContactsContract.Data.IN_DEFAULT_DIRECTORY + " = 1";
        } else if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 19) {
            // The upper bound limits this branch to API 18, so API 19 and 20, like anything below
            // 18, get neither restriction.
            selection += " AND " + ContactsContract.Data.IN_VISIBLE_GROUP + " = 1";
        }

        return new android.support.v4.content.CursorLoader(
                context,
                lookupUri,
                null,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Walks every row once and keeps a map from CONTACT_ID to the contact being built, so the rows
     * of one contact may come in any order. The cursor is read from its first row but not closed
     * here, and an empty cursor yields an empty list. With jwsContactsOnly set, contacts whose
     * getEmailCount() is 0 are dropped.
     */
    public static java.util.List<JwsContactInfo> parseContacts(Cursor cursor, final boolean jwsContactsOnly) {
        HashMap<Long, JwsContactInfo> contactMap = new HashMap<Long, JwsContactInfo>();

        if (cursor.moveToFirst()) {
            int typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            int idIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            do {
                long contactId = cursor.getLong(idIndex);
                // The first row seen for a contact creates its object, and later rows with the
                // same id update that same instance.
                if (!contactMap.containsKey(contactId)) {
                    JwsContactInfo contact = new JwsContactInfo();
                    contact._id = contactId;
                    contactMap.put(contactId, contact);
                }

                JwsContactInfo contactInfo = contactMap.get(contactId);
                String mimetype = cursor.getString(typeIndex);
                // For single-valued kinds, a later row of the same kind overwrites the fields set
                // by an earlier one, so with two nickname rows the one read last wins.
                switch (mimetype) {
                    case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        contactInfo.givenName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                        contactInfo.middleName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME));
                        contactInfo.surname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                        contactInfo.isFavorite = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredName.STARRED)) == 1;
                        contactInfo.photoUri = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHOTO_THUMBNAIL_URI));
                        break;

                    case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                        contactInfo.nickname = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Nickname.NAME));
                        break;

                    case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        contactInfo.companyName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY));
                        contactInfo.department = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT));
                        contactInfo.officeLocation = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.OFFICE_LOCATION));
                        contactInfo.title = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE));
                        contactInfo.profession = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.JOB_DESCRIPTION));
                        break;

                    case "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile": {
                        // Unlike the chat and voice rows, this DATA1 value is passed to addEmail
                        // as well as being stored in the profile item.
                        String address = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        contactInfo.addEmail(address);
                        contactInfo.securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECUREEMAIL,
                                cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)),
                                address));
                        break;
                    }

                    case "vnd.android.cursor.item/vnd.ixderia.securechat.android.profile":
                        contactInfo.securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECURECHAT,
                                cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))));

                        break;

                    case "vnd.android.cursor.item/vnd.ixderia.securevoice.android.profile":
                        contactInfo.securePackItems.add(new JwsContactInfo.SecurePackItem(JwsContactInfo.SecurePackItemType.SECUREVOICE,
                                cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))));

                        break;

                    case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        contactInfo.addEmail(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.ADDRESS)));
                        break;

                    // Rows of any other MIME type add nothing beyond the contact entry created
                    // above.
                    default:
                        break;
                }

                // The check runs after every row, so it can fill givenName from
                // DISPLAY_NAME_PRIMARY before the name row arrives. A later structured name row
                // then overwrites givenName with GIVEN_NAME, and the check in that same pass
                // restores the fallback if the display name is still empty.
                if (StringUtils.isNullOrEmpty(contactInfo.getDisplayName())) {
                    contactInfo.givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY));
                }

            } while (cursor.moveToNext());
        }

        return StreamSupport.stream(contactMap.values())
                .filter((JwsContactInfo j) -> !jwsContactsOnly || j.getEmailCount() > 0)
                .sorted((JwsContactInfo first, JwsContactInfo second) -> first.getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH)
                        .compareTo(second.getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH)))
                .collect(Collectors.toList());
    }

    /**
     * Orders contacts by name or nickname, ignoring case, as parseContacts sorts them.
     */
    static int compare(JwsContactInfo first, JwsContactInfo second) {
        return first.getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH)
                .compareTo(second.getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH));
    }
}
