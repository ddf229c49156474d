/*
 * Handles the delete-account broadcast. It looks up the account by UUID, tells local listeners the
 * accounts changed, then removes the account's keys, its preferences entry and its database row.
 * Each removal is wrapped separately, so a failure is logged and the next step still runs.
 * Services and notifications are refreshed after every delete broadcast, even when the UUID
 * matched no account.
 */
package com.ixderia.secureemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;

public class DeleteAccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        if (AppEvent.SECUREEMAIL_DELETE_ACCOUNT.name().equals(action)) {
            // getExtras is used without a null check, so the intent must carry the UUID extra.
            String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            Account deletingOldAccount = Preferences.getPreferences(appContext).getAccount(accountUuid);
            if (deletingOldAccount != null) {
                // The id is read up front and used at the end for the database row delete, after
                // the preferences entry is gone.
                long accountId = deletingOldAccount.getId();
                // Listeners are notified before any data is removed.
                Intent eventIntent = new Intent(AppEvent.SECUREEMAIL_ACCOUNTS_CHANGED.name());
                eventIntent.putExtra(ExtraKey.ACCOUNT_UUID.name(), deletingOldAccount.getUuid());
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(eventIntent);
                try {
                    // Keys are removed first, then the preferences entry, then the database row.
                    KeyManager.deleteKeysForAccount(deletingOldAccount);
                } catch (Exception e) {
                    AppLogger.logError(e);
                }
                try {
                    Preferences.getPreferences(appContext).deleteAccount(deletingOldAccount);
                } catch (Exception e2) {
                    AppLogger.logError(e2);
                }
                try {
                    // Deletes rows whose _id equals the account id through the provider's
                    // clear-account URI.
                    context.getContentResolver().delete(SecureEmailContentProvider.clearAccountUri, DatabaseContract.Tables.UserColumn._id.name() + " = ?", new String[]{String.valueOf(accountId)});
                } catch (Exception e3) {
                    AppLogger.logError(e3);
                }
            }
            SecureEmailApplication.setServicesEnabled(appContext);
            SecureEmailApplication.refreshNotifications();
        }
    }
}
