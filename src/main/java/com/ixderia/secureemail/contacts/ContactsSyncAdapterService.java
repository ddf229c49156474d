/*
 * Mirrors the server contact list into the device contacts of a sync account. performSync loads
 * the server contacts keyed by string and matches them against the account's device contacts by
 * that key. Matched contacts are updated when their version is above 1 or when shouldUpdateAll is
 * true, unmatched device contacts are deleted, and server contacts left without a match are added.
 * It then sets version to 1 on the user's rows in the app's contact table, so a later sync
 * rewrites only contacts whose version has risen above 1 again, unless updateAll is set.
 */
package com.ixderia.secureemail.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.ixderia.securecontacts.DeviceContactsUtils;
import com.ixderia.securecontacts.SecurePackUtils;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound by the sync framework. One adapter is shared by every bind and is built on the first bind
 * with the application context as its context.
 */
public class ContactsSyncAdapterService extends Service {
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private SyncAdapter getSyncAdapter() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapter(getApplicationContext());
        }
        return sSyncAdapter;
    }

    private static class SyncAdapter extends AbstractThreadedSyncAdapter {
        private Context context;

        public SyncAdapter(Context context) {
            // Passing true as autoInitialize lets the framework handle initialize-only sync
            // requests by marking the account syncable, without running performSync.
            super(context, true);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            // Only the context and the account are used; extras, authority, provider and
            // syncResult are ignored.
            ContactsSyncAdapterService.performSync(context, account);
        }
    }

    private static void performSync(Context context, Account account) {
        boolean updateAll = SecurePackUtils.shouldUpdateAll(context);
        AccountManager am = AccountManager.get(context);
        // The cached token of type "Full access" serves as the user name for both QueryHelper and
        // Preferences; peekAuthToken only reads the cache and returns null when no token is
        // stored.
        String userName = am.peekAuthToken(account, "Full access");

        HashMap<String, JwsContactInfo> serverContacts = QueryHelper.getContactMap(userName);

        Map<Long, String> deviceIdMap = DeviceContactsUtils.getDeviceContacts(context, account);

        for (Map.Entry<Long, String> entry : deviceIdMap.entrySet()) {
            // remove takes each matched contact out of serverContacts, so after the loop the map
            // holds only contacts with no device entry, and those are the ones added below.
            JwsContactInfo info = serverContacts.remove(entry.getValue());
            if (info != null) {
                if (info.version > 1 || updateAll) {
                    DeviceContactsUtils.updateContactFromJws(context, account, entry.getKey(), info);
                }
            } else {
                DeviceContactsUtils.deleteContactFromDevice(context, account, entry.getKey());
            }
        }

        if (!serverContacts.isEmpty()) {
            for (JwsContactInfo info : serverContacts.values()) {
                DeviceContactsUtils.addContact(context, account, info);
            }
        }

        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Tables.ContactColumns.version.name(), 1);

        Preferences prefs = Preferences.getPreferences(context);
        com.ixderia.secureemail.oldcode.Account jwsAcct = prefs.getAccount(userName);
        // When no account is stored for userName, or its id is -1, the reset is skipped and
        // versions stay as they were, so those contacts are updated again on the next sync.
        if (jwsAcct != null && jwsAcct.getId() != -1) {
            String selection = DatabaseContract.Tables.ContactColumns.userId.name() + " = ?";
            String[] selectionArgs = new String[] {
                    String.valueOf(jwsAcct.getId()),
            };
            context.getContentResolver().update(SecureEmailContentProvider.contactUri, values, selection, selectionArgs);
        }
    }
}
