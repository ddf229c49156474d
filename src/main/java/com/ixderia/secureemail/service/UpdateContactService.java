/*
 * Applies contact edits and deletions from the device to the account that owns each contact, one
 * intent at a time on IntentService's worker thread. The intent action picks the path:
 * delete_contact reads a raw contact id, and update_contact also reads a contact as JSON. Both map
 * the raw id to a sync id under the app's authenticator account type, then map that sync id to an
 * Account through ContactStore, and finally call ContactOperations.
 */
package com.ixderia.secureemail.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.database.sync.ContactStore;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;

public class UpdateContactService extends IntentService {
    private static final String TAG = "UpdateContactService";

    public UpdateContactService() {
        // The system builds the service through this no-argument constructor, and the name given
        // here becomes the name of the worker thread.
        this("UpdateContactService");
    }

    public UpdateContactService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if ("delete_contact".equals(intent.getAction())) {
                // Long.MIN_VALUE marks a missing id, and deleteContact ignores any id that is not
                // above zero.
                long contactId = bundle.getLong("raw_contact_id", Long.MIN_VALUE);
                deleteContact(contactId);
            } else if ("update_contact".equals(intent.getAction())) {
                updateContact(bundle);
            }
        }
    }

    private void deleteContact(long contactId) {
        if (contactId > 0) {
            String syncId = DeviceContactsUtils.getSyncIdByRawId(this, contactId, "com.ixderia.secureemail.authenticator");
            Account account = ContactStore.getAccountForItem(syncId);
            if (account != null) {
                ContactOperations.deleteContacts(this, account, syncId);
            }
        }
    }

    private void updateContact(Bundle bundle) {
        try {
            String jwsContactStr = bundle.getString("contact");
            JwsContactInfo jwsContact = JwsContactInfo.fromJson(jwsContactStr);
            long contactId = bundle.getLong("raw_contact_id", Long.MIN_VALUE);
            if (jwsContact != null) {
                AppLogger.logDebug(TAG, "ContactId " + contactId + " Contact: " + jwsContact.toJson());
                if (contactId >= 0) {
                    String syncId = DeviceContactsUtils.getSyncIdByRawId(getApplicationContext(), contactId, "com.ixderia.secureemail.authenticator");
                    if (syncId != null) {
                        Account account = ContactStore.getAccountForItem(syncId);
                        // The incoming contact takes the sync id, plus the stored contact's _id
                        // when one exists, so it carries the stored record's identity into
                        // updateContact along with the old contact.
                        jwsContact.setSyncId(syncId);
                        JwsContactInfo oldJwsContact = ContactStore.getContactInfo(syncId);
                        if (oldJwsContact != null) {
                            jwsContact._id = oldJwsContact._id;
                        }

                        if (account != null) {
                            ContactOperations.updateContact(this, account, oldJwsContact, jwsContact);
                            AppLogger.logDebug(TAG, "Contact updated.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the update is only printed, and this update is dropped.
            e.printStackTrace();
        }
    }
}
