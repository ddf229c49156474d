/*
 * Describes a contact by sync id, account, contact id and raw contact id, together with the raw
 * contact entries behind it, each of which can build an Intent that opens an editor for itself.
 */
package com.ixderia.securecontacts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactInfo {
    public String syncId;
    public String accountName;
    /**
     * Long.MIN_VALUE marks an id as unset, which isEmpty catches through its negative-id check.
     */
    public long contactId = Long.MIN_VALUE;
    public long rawContactId = Long.MIN_VALUE;

    public ArrayList<RawContactEntry> rawContactEntries = new ArrayList<>();

    public static class RawContactEntry {
        public String packageName;
        public boolean isSecureApp;
        public long rawContactId;
        public long contactId;
        public String appName;
        public String accountName;
        public Drawable icon;

        /**
         * A secure app gets the custom edit action limited to its own package and aimed at the raw
         * contact URI with a raw-contact item type; any other entry opens the standard ACTION_EDIT
         * on the aggregate contact URI built from contactId.
         */
        public Intent getEditContactIntent() {
            Intent editIntent;
            if (isSecureApp) {
                editIntent = new Intent("com.ixderia.intent.action.EDIT_CONTACT");
                editIntent.setPackage(packageName);
                editIntent.setDataAndType(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
                        String.valueOf(rawContactId)),
                        ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
            } else {
                editIntent = new Intent(Intent.ACTION_EDIT);
                editIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactId)));
                editIntent.putExtra("finishActivityOnSaveCompleted", true);
            }
            return editIntent;
        }
    }

    /**
     * True if any identifying field is unset; for example a new object with syncId and accountName
     * set but contactId still Long.MIN_VALUE counts as empty.
     */
    public boolean isEmpty() {
        return syncId == null
                || accountName == null
                || contactId < 0
                || rawContactId < 0;
    }
}
