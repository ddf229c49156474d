/*
 * Runs a folder sync for one account in the background. startSync puts the account UUID into an
 * Intent, onStartCommand turns it into an Account, and performSync runs an internet check and then
 * SyncFoldersController.sync on the io scheduler. Each start ends with stopSelf for its own
 * startId: when the intent is unusable, when the sync succeeds and when it fails. On failure a
 * folders-changed local broadcast is also sent.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.service.helper.SyncFoldersController;
import com.ixderia.secureemail.util.NetworkUtils;

import rx.schedulers.Schedulers;

public class SyncFoldersService extends SingleThreadedExecutorService{

    public static void startSync(Context context, String accUuid) {
        Intent intent = new Intent(context, SyncFoldersService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accUuid);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an intent without the account UUID extra, or a UUID with no stored
        // account falls through to stopSelf, so that start ends at once.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
            String accUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            Preferences prefs = Preferences.getPreferences(getApplicationContext());
            Account account = prefs.getAccount(accUuid);
            if (account != null) {
                performSync(startId, account);
                // Returns without stopping, because the subscription in performSync calls
                // stopSelf(startId) when it ends.
                return START_NOT_STICKY;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void performSync(int startId, Account account) {
        NetworkUtils.checkInternetObservable().
                flatMap((inet) -> {
                    return new SyncFoldersController(account, SyncFoldersService.this).
                            sync();
                }).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io()).
                subscribe(
                        uids -> {
                            // stopSelf with a startId stops the service only if that id is the
                            // latest start request, so a newer start that is still running is not
                            // cut short.
                            stopSelf(startId);
                        }, err -> {
                            handleError((Exception) err, account, true);

                            Intent intent = new Intent(AppEvent.SECUREEMAIL_FOLDERS_CHANGED.name());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                            stopSelf(startId);
                        }
                );
    }

}
