/*
 * Builds a map from lower-cased email address to a (display name, photo URI) pair by merging two
 * sources. When READ_CONTACTS is granted, rows from the device Data table are read first: plain
 * email rows plus three companion profile mime types. Then the app's own contact table for the
 * given user is read, and its entries overwrite device entries that share an address. A photo
 * carries over between entries for the same address when the newer entry has none. The NoNames
 * variant stores null names.
 */
package com.ixderia.secureemail.contacts;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.Pair;

import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.util.HashMap;

public class ContactInfoLoader {

  public static HashMap<String, Pair<String,String>> loadContactsByEmail(Context context, long userId) {
    return loadContacts(context, userId, false);
  }

  public static HashMap<String, Pair<String,String>> loadContactsByEmailNoNames(Context context, long userId) {
    return loadContacts(context, userId, true);
  }


  private static HashMap<String, Pair<String,String>> loadContacts(Context context, long userId, boolean noNames) {
    HashMap<String, Pair<String,String>> contacts = new HashMap<>();

    // Without the permission the device pass is skipped, and the map holds only app-table
    // contacts.
    if (PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
      Cursor contactCursor = queryAllContactCursor(context);
      if (contactCursor != null) {
        if(contactCursor.moveToFirst()) {
          int emailIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
          int nameIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
          int pictureIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

          // Both Data queries require non-null data, so every row here has an address to
          // lower-case.
          do {
            // Handle email
            String email = contactCursor.getString(emailIndex).toLowerCase();

            // Handle name
            String name = null;
            if (!noNames) {
              name = contactCursor.getString(nameIndex);
            }

            // Handle photo
            String photoPath = contactCursor.getString(pictureIndex);
            // A later row for the same address without a thumbnail inherits the earlier row's
            // photo, while its own name replaces the earlier one. Example: rows (a@x, Ann, thumb1)
            // then (a@x, Ann B, none) leave a@x mapped to (Ann B, thumb1).
            if (StringUtils.isNullOrEmpty(photoPath)) {
              Pair<String, String> rec = contacts.get(email);
              if (rec != null && !StringUtils.isNullOrEmpty(rec.second))
                photoPath = rec.second;
            }

            contacts.put(email, new Pair<>(name, photoPath));

          } while (contactCursor.moveToNext());
        }

        contactCursor.close();
      }

    }

    // Now check the SecurePack contacts
    final String EMAIL_COL = DatabaseContract.Tables.ContactColumns.email1Address.name();
    final String EMAIL2_COL = DatabaseContract.Tables.ContactColumns.email2Address.name();
    final String EMAIL3_COL = DatabaseContract.Tables.ContactColumns.email3Address.name();
    final String GN_COL = DatabaseContract.Tables.ContactColumns.givenName.name();
    final String SN_COL = DatabaseContract.Tables.ContactColumns.surname.name();
    final String NN_COL = DatabaseContract.Tables.ContactColumns.nickname.name();
    final String PP_COL = DatabaseContract.Tables.ContactColumns.photoPath.name();

    // userId is a long appended directly into the selection, so only that user's rows are read.
    String selection = DatabaseContract.Tables.ContactColumns.userId.name() + " = " + String.valueOf(userId);


    final String[] PROJECTION = {
            GN_COL,
            SN_COL,
            NN_COL,
            PP_COL,
            EMAIL_COL,
            EMAIL2_COL,
            EMAIL3_COL
    };

    String sortOrder = GN_COL + " ASC";

    // Now query the content provider
    Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
            PROJECTION, selection, null, sortOrder);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int emailIndex = cursor.getColumnIndex(EMAIL_COL);
        int email2Index = cursor.getColumnIndex(EMAIL2_COL);
        int email3Index = cursor.getColumnIndex(EMAIL3_COL);
        int givenIndex = cursor.getColumnIndex(GN_COL);
        int surnameIndex = cursor.getColumnIndex(SN_COL);
        int nicknameIndex = cursor.getColumnIndex(NN_COL);
        int photoIndex = cursor.getColumnIndex(PP_COL);

        do {
          String email = cursor.getString(emailIndex);
          String email2 = cursor.getString(email2Index);
          String email3 = cursor.getString(email3Index);
          String given = cursor.getString(givenIndex);
          String sur = cursor.getString(surnameIndex);
          String nick = cursor.getString(nicknameIndex);
          String photo = cursor.getString(photoIndex);

          String name;
          // The nickname wins; otherwise the given name and surname are joined with a space.
          // Example: given "Ana" with an empty surname gives "Ana ", which trim turns into "Ana".
          // If both are empty the result is "".
          if (!noNames) {
            name = nick;
            if (StringUtils.isNullOrEmpty(name)) {
              name = (StringUtils.isNullOrEmpty(given) ? "" : given + " ") +
                      (StringUtils.isNullOrEmpty(sur) ? "" : sur + " ");
              name = name.trim();
            }
          }
          else {
            name = null;
          }

          // Absolute file paths become file URIs, so /data/p.jpg becomes file:/data/p.jpg. This
          // makes app-stored photos URI strings, like the device thumbnail values.
          if (!StringUtils.isNullOrEmpty(photo) && photo.startsWith("/")) {
            photo = (new File(photo)).toURI().toString();
          }

          // Map keys are lower-cased addresses
          if (StringUtils.isNullOrEmpty(photo)) {
            Pair<String, String> rec = contacts.get(email == null ? null : email.toLowerCase());
            if (rec == null || StringUtils.isNullOrEmpty(rec.second)) {
              rec = contacts.get(email2 == null ? null : email2.toLowerCase());
            }
            if (rec == null || StringUtils.isNullOrEmpty(rec.second)) {
              rec = contacts.get(email3 == null ? null : email3.toLowerCase());
            }
            if (rec != null && !StringUtils.isNullOrEmpty(rec.second)) {
              photo = rec.second;
            }
          }

          // The same pair is stored under every non-empty address of the row, replacing any device
          // entry for that address.
          if (!StringUtils.isNullOrEmpty(email))
            contacts.put(email.toLowerCase(), new Pair<>(name, photo));

          if (!StringUtils.isNullOrEmpty(email2))
            contacts.put(email2.toLowerCase(), new Pair<>(name, photo));

          if (!StringUtils.isNullOrEmpty(email3))
            contacts.put(email3.toLowerCase(), new Pair<>(name, photo));
        } while (cursor.moveToNext());
      }

      cursor.close();
    }
    return contacts;
  }

  private static Cursor queryAllContactCursor(Context context) {
    // Plain email rows come first in the merged cursor, followed by companion profile rows. Each
    // query is sorted separately, so when the same address appears in both, the profile row's name
    // wins in the device pass.
    Cursor emailContacts = queryEmailCursor(context);
    Cursor secureContacts = querySecureProfileCursor(context);

    return new MergeCursor(new Cursor[]{emailContacts, secureContacts});
  }

  private static Cursor querySecureProfileCursor(Context context) {
    String secureSelection = ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL " +
            " AND mimetype IN (?, ?, ?) ";

    String[] args = {
            "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile",
            "vnd.android.cursor.item/vnd.ixderia.securechat.android.profile",
            "vnd.android.cursor.item/vnd.ixderia.securevoice.android.profile"
    };

    return queryDataCursor(context, secureSelection, args);
  }

  private static Cursor queryEmailCursor(Context context) {
    String emailSelection = ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL " +
            " AND mimetype = ? ";
    String[] emailArgs = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };

    return queryDataCursor(context, emailSelection, emailArgs);
  }

  private static Cursor queryDataCursor(Context context, String selection, String[] selectionArgs) {
    final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
    };
    // The LIMIT clause is appended to the sort order, capping each Data query at 900 rows starting
    // from the first.
    String sortOrder = "display_name ASC LIMIT 900 OFFSET 0";

    return context.getContentResolver().query(CONTENT_URI, PROJECTION, selection, selectionArgs, sortOrder);
  }

}
