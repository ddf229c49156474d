/*
 * Builds the list returned by getRecipientSuggestions from four sources in turn. The sources are
 * device contacts with an email or secure email profile row (read only with READ_CONTACTS), the
 * user's rows in the app's contact table, the sender and recipient columns of the user's stored
 * messages, and the counts in the autosuggest table. The first three add ac entries to one shared
 * set. The counts are then applied only to entries already in that set, so a count whose recipient
 * no source added has no effect. mergeDuplicates then thins the set before it is sorted into a
 * list.
 */
package com.ixderia.secureemail.contacts;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.ex.chips.ac;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class RecipientSuggestions {
    public static List<ac> getRecipientSuggestions(Context context, Account account) {
        // This is a HashSet, so whether two entries built from the same data collapse into one
        // depends on the equals and hashCode of ac.
        HashSet<ac> suggestions = new HashSet<ac>();
        // Without READ_CONTACTS the device contacts are skipped, but the app's own tables are
        // still queried below.
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            HashMap<Long, String> nicknames = getNicknames(context);

            Cursor cursor = queryEmailData(context);
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY);
                int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int thumbUriIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);

                // Each data row yields up to two entries for the same email: one under the
                // contact's nickname when getNicknames found one, and one under the display name.
                // Email.ADDRESS is the DATA1 column, so secure email profile rows are read the
                // same way.
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(idIndex);
                    String nickname = nicknames.get(contactId);
                    String uriString = cursor.getString(thumbUriIndex);
                    Uri thumbUri = StringUtils.isNullOrEmpty(uriString) ? null : Uri.parse(uriString);

                    if (!StringUtils.isNullOrEmpty(nickname)) {
                        suggestions.add(ac.a(nickname, cursor.getString(emailIndex), thumbUri, true));
                    }

                    suggestions.add(ac.a(cursor.getString(nameIndex), cursor.getString(emailIndex), thumbUri, true));
                }

                cursor.close();
            }
        }

        // The account id is written into the SQL as a number, so no selection arguments are
        // passed; the same holds for the two queries further down.
        String selection = DatabaseContract.Tables.ContactColumns.userId.name() + " = " + String.valueOf(account.getId());
        String[] projection = new String[] {
                DatabaseContract.Tables.ContactColumns.givenName.name(),
                DatabaseContract.Tables.ContactColumns.surname.name(),
                DatabaseContract.Tables.ContactColumns.nickname.name(),
                DatabaseContract.Tables.ContactColumns.email1Address.name(),
                DatabaseContract.Tables.ContactColumns.email2Address.name(),
                DatabaseContract.Tables.ContactColumns.email3Address.name(),
                DatabaseContract.Tables.ContactColumns.photoPath.name()
        };
        String sortOrder = DatabaseContract.Tables.ContactColumns.givenName.name() + " ASC";
        Cursor contactCursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri, projection, selection, null, sortOrder);

        if (contactCursor != null) {
            int email1Index = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.email1Address.name());
            int email2Index = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.email2Address.name());
            int email3Index = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.email3Address.name());
            int givenNameIndex = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.givenName.name());
            int nicknameIndex = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.nickname.name());
            int surnameIndex = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.surname.name());
            int photoPathIndex = contactCursor.getColumnIndex(DatabaseContract.Tables.ContactColumns.photoPath.name());

            while (contactCursor.moveToNext()) {
                String email1 = contactCursor.getString(email1Index);
                String email2 = contactCursor.getString(email2Index);
                String email3 = contactCursor.getString(email3Index);
                String givenName = contactCursor.getString(givenNameIndex);
                String nickname = contactCursor.getString(nicknameIndex);
                String surname = contactCursor.getString(surnameIndex);
                String photoPath = contactCursor.getString(photoPathIndex);
                Uri photoUri = StringUtils.isNullOrEmpty(photoPath) ? null : Uri.parse(photoPath);

                // Each non-empty part gets a trailing space and the result is trimmed. Ann with no
                // surname gives "Ann", Ann and Lee give "Ann Lee", and two empty parts give an
                // empty name.
                String displayName = ((StringUtils.isNullOrEmpty(givenName) ? "" : givenName + " ")
                        + (StringUtils.isNullOrEmpty(surname) ? "" : surname + " "))
                        .trim();

                // Each of the three email columns is handled on its own, and empty ones add
                // nothing, so a contact with one address yields at most two entries.
                addContactEntries(suggestions, email1, nickname, displayName, photoUri);
                addContactEntries(suggestions, email2, nickname, displayName, photoUri);
                addContactEntries(suggestions, email3, nickname, displayName, photoUri);
            }

            contactCursor.close();
        }

        selection = DatabaseContract.Tables.MessageColumns2.userId.name() + " = " + String.valueOf(account.getId());
        projection = new String[] {
                DatabaseContract.Tables.MessageColumns2.toRecipients.name(),
                DatabaseContract.Tables.MessageColumns2.fromRecipient.name(),
                DatabaseContract.Tables.MessageBodyColumn.ccRecipients.name(),
                DatabaseContract.Tables.MessageBodyColumn.bccRecipients.name()
        };

        Cursor messageCursor = context.getContentResolver().query(SecureEmailContentProvider.messageUri, projection, selection, null, null);
        if (messageCursor != null) {
            while (messageCursor.moveToNext()) {
                String from = messageCursor.getString(messageCursor.getColumnIndex(DatabaseContract.Tables.MessageColumns2.fromRecipient.name()));
                if (!StringUtils.isNullOrEmpty(from)) {
                    // The result of ac.c is added here without a null check. A null in the set is
                    // tolerated because mergeDuplicates and getMatchingRecipients both skip null
                    // items.
                    ac r = ac.c(from, true);
                    suggestions.add(r);
                }

                String toRecipients = messageCursor.getString(messageCursor.getColumnIndex(DatabaseContract.Tables.MessageColumns2.toRecipients.name()));
                // The to, cc and bcc values are split on newlines by addAddresses, and each piece
                // becomes its own entry.
                addAddresses(toRecipients, suggestions);

                String cc = messageCursor.getString(messageCursor.getColumnIndex(DatabaseContract.Tables.MessageBodyColumn.ccRecipients.name()));
                addAddresses(cc, suggestions);

                String bcc = messageCursor.getString(messageCursor.getColumnIndex(DatabaseContract.Tables.MessageBodyColumn.bccRecipients.name()));
                addAddresses(bcc, suggestions);
            }

            messageCursor.close();
        }

        selection = DatabaseContract.Tables.RecipientCountColumns.userId.name() + " = " + account.getId();
        projection = new String[] {
                DatabaseContract.Tables.RecipientCountColumns.recipient.name(),
                DatabaseContract.Tables.RecipientCountColumns.count.name()
        };

        // This runs after all three sources have filled the set, so each count reaches every entry
        // already present whose d() equals the recipient, ignoring case. The lookup scans the
        // whole set once per row.
        Cursor recipientCursor = context.getContentResolver().query(SecureEmailContentProvider.emailAutosuggestUri, projection, selection, null, null);
        if (recipientCursor != null) {
            int recipientIndex = recipientCursor.getColumnIndex(DatabaseContract.Tables.RecipientCountColumns.recipient.name());
            int countIndex = recipientCursor.getColumnIndex(DatabaseContract.Tables.RecipientCountColumns.count.name());

            while (recipientCursor.moveToNext()) {
                String recipient = recipientCursor.getString(recipientIndex);
                int count = recipientCursor.getInt(countIndex);

                List<ac> matches = getMatchingRecipients(suggestions, recipient);
                for (ac match : matches) {
                    match.a(count);
                }
            }

            recipientCursor.close();
        }

        // Merging runs before sorting, so dropped entries never reach the sort; the two sorted
        // stages use ac.b and then ac.a as comparators.
        return StreamSupport.stream(mergeDuplicates(suggestions))
                .sorted((ac o1, ac o2) -> ac.b(o1, o2))
                .sorted((ac s1, ac s2) -> ac.a(s1, s2))
                .collect(Collectors.toList());
    }

    // Groups entries by lower-cased address; where a named entry exists, unnamed ones are dropped
    // and every kept entry gets the first photo found in its group.
    private static HashSet<ac> mergeDuplicates(HashSet<ac> suggestions) {
        HashMap<String, LinkedList<ac>> workMap = new HashMap<String, LinkedList<ac>>();
        for (ac item : suggestions) {
            if (item != null && !StringUtils.isNullOrEmpty(item.d())) {
                if (item.d().matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) {
                    LinkedList<ac> itemList;
                    if (workMap.containsKey(item.d().toLowerCase())) {
                        itemList = workMap.get(item.d().toLowerCase());
                    } else {
                        itemList = new LinkedList<ac>();
                        workMap.put(item.d().toLowerCase(), itemList);
                    }

                    itemList.add(item);
                }
            }
        }

        HashSet<ac> result = new HashSet<ac>();
        for (LinkedList<ac> recipients : workMap.values()) {
            Uri photoUri = null;
            // hasName becomes true when any entry in the group has a non-empty c() that differs
            // from its d(), ignoring case.
            boolean hasName = false;
            for (ac recipient : recipients) {
                if (!StringUtils.isNullOrEmpty(recipient.c()) && !recipient.c().equalsIgnoreCase(recipient.d())) {
                    hasName = true;
                }

                // The photo kept is the first non-null k() in list order. List order follows the
                // HashSet's iteration, so when entries carry different photos, which one wins is
                // not fixed.
                photoUri = photoUri == null ? recipient.k() : photoUri;
            }

            for (ac recipient : recipients) {
                if (hasName && (StringUtils.isNullOrEmpty(recipient.c()) || recipient.c().equalsIgnoreCase(recipient.d()))) {
                    continue;
                } else {
                    // Every kept entry is passed the group's photoUri, which is null when no entry
                    // in the group had one.
                    recipient.a(photoUri);
                    result.add(recipient);
                }
            }
        }

        return result;
    }

    private static void addAddresses(String s, HashSet<ac> suggestions) {
        if (s == null) {
            return;
        }

        // The whole string is trimmed once and then split on newlines. The pieces themselves are
        // not trimmed, and empty pieces, such as the one between the two newlines in "a@x\n\nb@y",
        // are skipped.
        String[] strs = s.trim().split("\\n");
        for (String str : strs) {
            if (!StringUtils.isNullOrEmpty(str)) {
                ac r = ac.c(str, true);
                if (r != null) {
                    suggestions.add(r);
                }
            }
        }
    }

    /**
     * The stream returns the set's own objects, not copies, so the count the caller applies lands
     * on the entries that are later merged and sorted.
     */
    private static List<ac> getMatchingRecipients(HashSet<ac> suggestions, String emailAddress) {
        return StreamSupport.stream(suggestions)
                .filter((ac recipient) -> recipient != null && !StringUtils.isNullOrEmpty(recipient.d()))
                .filter((ac recipient) -> recipient.d().equalsIgnoreCase(emailAddress))
                .collect(Collectors.toList());
    }

    /**
     * Follows the device-contact step: an empty email adds nothing; otherwise one entry is added
     * under displayName, plus one under the nickname when there is one.
     */
    private static void addContactEntries(HashSet<ac> suggestions, String email, String nickname, String displayName, Uri photoUri) {
        if (!StringUtils.isNullOrEmpty(email)) {
            if (!StringUtils.isNullOrEmpty(nickname)) {
                suggestions.add(ac.a(nickname, email, photoUri, true));
            }

            suggestions.add(ac.a(displayName, email, photoUri, true));
        }
    }

    /**
     * Maps CONTACT_ID to nickname for every nickname data row, and a contact with several nickname
     * rows keeps the one read last. Without READ_CONTACTS, or when the query returns null, the map
     * is empty.
     */
    public static HashMap<Long, String> getNicknames(Context context) {
        HashMap<Long, String> nicknames = new HashMap<Long, String>();
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            // Despite its name, this array holds the selection argument for the single placeholder
            // in where.
            String[] selection = new String[] {
                    "vnd.android.cursor.item/nickname"
            };

            String where = ContactsContract.Data.DATA1 + " IS NOT NULL AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Nickname.NAME,
                    ContactsContract.Data.CONTACT_ID
            };
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    where,
                    selection,
                    null);

            if (cursor != null) {
                long contactId;
                while (cursor.moveToNext()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    nicknames.put(contactId, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)));
                }

                cursor.close();
            }
        }

        return nicknames;
    }

    /**
     * Returns the email and secure email profile rows that have a non-null DATA1, or null if the
     * resolver returns null; the caller must close the cursor.
     */
    public static Cursor queryEmailData(Context context) {
        String selection = ContactsContract.Data.MIMETYPE + " = ? OR " +
                ContactsContract.Data.MIMETYPE + " = ? ";

        String[] projection = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI
        };
        String where = ContactsContract.Data.DATA1 + " IS NOT NULL AND (" + selection + " )";
        // The LIMIT clause is appended to the sort order text, which caps the cursor at the first
        // 900 rows by display name.
        String sortOrder = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " ASC LIMIT 900 OFFSET 0";

        // The variable is reused to hold the two MIME types, and split(",") turns them into the
        // two selection arguments; this relies on neither type containing a comma.
        selection = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "," +
                "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile";

        return context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                where,
                selection.split(","),
                sortOrder);
    }
}
