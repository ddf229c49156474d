/*
 * Asks the user to confirm deleting a contact and, on confirmation, removes it from the account
 * and from each companion app that owns one of its raw contacts. confirmDelete shows the dialog.
 * The positive button leads to onDeleteConfirmed, which deletes and then calls the callback's
 * onSuccess; the negative button leads to onCancel. The deletion runs synchronously inside the
 * click handler.
 */
package com.ixderia.secureemail.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.ixderia.securecontacts.ContactInfo;
import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.securecontacts.SecurePackConstants;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;

public class ContactDeleter {

    /**
     * Each dialog button triggers exactly one of these methods. Dismissing the dialog without
     * pressing a button calls neither, since no cancel listener is set.
     */
    public static interface DeleteCallback {
        void onSuccess();

        void onCancel();
    }

    private final Context context;
    private DeleteCallback callback;

    public ContactDeleter(Context context, DeleteCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void confirmDelete(
            final Account account,
            final JwsContactInfo info,
            final boolean isSyncedContact
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_delete_contact_dialog_message);
        builder.setPositiveButton(R.string.delete_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteConfirmed(account, info, isSyncedContact, dialog, which);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteCancelled(dialog, which);
            }
        });
        builder.create().show();

    }

    void onDeleteConfirmed(
            Account account,
            JwsContactInfo info,
            boolean isSyncedContact,
            DialogInterface dialog, int which) {
        deleteContact(account, info, isSyncedContact);
        // onSuccess follows deleteContact unconditionally, because failures of the individual
        // provider calls are caught and only logged inside deleteFromProviders.
        callback.onSuccess();
    }

    void onDeleteCancelled(DialogInterface dialog, int which) {
        callback.onCancel();
    }

    private void deleteContact(Account account, JwsContactInfo info, boolean isSyncedContact) {
        ContactInfo contactInfo = null;

        // Synced contacts are first deleted through ContactOperations and then looked up by sync
        // id; local contacts are looked up by their row id. Either lookup yields the raw contacts
        // to remove from the companion providers.
        if (isSyncedContact) {
            ContactOperations.deleteContact(context, account, info);
            contactInfo = DeviceContactsUtils.getContactDataSyncId(context, info.getSyncId());
        } else {
            contactInfo = DeviceContactsUtils.getContactDataByContactId(context, info._id);
        }

        deleteFromProviders(context.getContentResolver(), contactInfo);
    }

    private void deleteFromProviders(ContentResolver resolver, ContactInfo contactInfo) {
        Bundle extras = new Bundle();
        // One Bundle is reused across iterations: raw_contact_id is overwritten before each call,
        // so every call carries only the current raw contact's id.
        for (ContactInfo.RawContactEntry rawContactEntry : contactInfo.rawContactEntries) {
            extras.putLong("raw_contact_id", rawContactEntry.rawContactId);
            try {
                // Each raw contact is routed by its owning package to that app's edit-contact URI.
                // Entries owned by any other package are left untouched.
                if ("com.ixderia.securechat".equals(rawContactEntry.packageName)) {
                    resolver.call(SecurePackConstants.SECURECHAT_EDIT_CONTACT_URI, "delete_contact", null, extras);
                } else if ("com.ixderia.secureemail".equals(rawContactEntry.packageName)) {
                    resolver.call(SecurePackConstants.SECUREEMAIL_EDIT_CONTACT_URI, "delete_contact", null, extras);
                } else if ("com.ixderia.securevoice".equals(rawContactEntry.packageName)) {
                    resolver.call(SecurePackConstants.SECUREVOICE_EDIT_CONTACT_URI, "delete_contact", null, extras);
                }
            } catch (Exception e) {
                // A failing call, for example when that app's provider is not installed, is
                // logged, and the loop continues with the next entry.
                AppLogger.logDebug("DeleteContact", "Unable to find " + rawContactEntry.packageName);
            }
        }
    }
}
