/*
 * Gives static entry points for an account's contact changes. Each forwards the account's UUID and
 * the given data to ContactsService; for syncing, it looks up the account's standard Contacts
 * folder id and starts SyncItemsService on it.
 */
package com.ixderia.secureemail.account;

import android.content.Context;

import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.ContactsService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.independentsoft.exchange.StandardFolder;

public class ContactOperations {
    public static void createContact(Context context, Account account, JwsContactInfo contactInfo) {
        ContactsService.create(context, account.getUuid(), contactInfo);
    }

    public static void updateContact(Context context, Account account, JwsContactInfo oldContact, JwsContactInfo newContact) {
        ContactsService.update(context, account.getUuid(), oldContact, newContact);
    }

    /**
     * Varargs, so a call with no ids still forwards an empty array.
     */
    public static void deleteContacts(Context context, Account account, String... contactIds) {
        ContactsService.delete(context, account.getUuid(), contactIds);
    }

    /**
     * Deletes by the contact's sync id.
     */
    public static void deleteContact(Context context, Account account, JwsContactInfo contact) {
        ContactsService.delete(context, account.getUuid(), contact.getSyncId());
    }

    public static void startContactsSync(Context context, Account account) {
        String contactsFolder = QueryHelper.getFolderIdByStandard(account, StandardFolder.CONTACTS);
        SyncItemsService.startSync(context, account.getUuid(), contactsFolder);
    }

    public static void updateContactPhoto(Context context, Account account, JwsContactInfo contactInfo, String imagePath) {
        ContactsService.updatePhoto(context, account.getUuid(), contactInfo, imagePath);
    }
}
