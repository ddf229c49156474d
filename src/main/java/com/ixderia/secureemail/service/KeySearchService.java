/*
 * Hands a message and passphrase to PgpMessageSender's recipient preparation inside a service.
 * send first caches the message info on an io thread, then starts this service with the message,
 * account UUID and passphrase as extras. onStartCommand looks up the account, sets the user
 * identifier to the account email, runs prepareRecipients and then defers to BaseService.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.PgpMessageSender;
import com.ixderia.secureemail.util.AppLogger;

import rx.Observable;
import rx.schedulers.Schedulers;

public class KeySearchService extends BaseService {

    public static void send(Context context, JwsMessageInfo messageInfo, String accountUuid, String passphrase) {
        // The intent is started only after cache() returns; if cache() throws, the error is logged
        // and the service never starts.
        Observable.fromCallable(() -> {
            messageInfo.cache();
            return messageInfo;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        event -> {
                            Intent i = new Intent(context, KeySearchService.class);
                            i.putExtra(ExtraKey.MESSAGE.name(), messageInfo);
                            i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
                            i.putExtra(ExtraKey.PASSPHRASE.name(), passphrase);
                            context.startService(i);
                        },
                        throwable -> AppLogger.logError((Exception) throwable)
                );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int response;
        if (intent != null && intent.getExtras() != null) {
            String accoutnUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            Account account = Preferences.getPreferences(this).getAccount(accoutnUuid);
            // A missing account or a missing MESSAGE extra drops the request.
            if (account == null || !intent.getExtras().containsKey(ExtraKey.MESSAGE.name())) {
                response = returnDropService(startId);
            } else {
                JwsMessageInfo messageInfo = (JwsMessageInfo) intent.getExtras().get(ExtraKey.MESSAGE.name());
                setUserIdentifier(account.getEmail());
                // This is null if the PASSPHRASE extra is absent.
                String passphrase = intent.getExtras().getString(ExtraKey.PASSPHRASE.name());
                // Runs on the thread that calls onStartCommand, which for a Service is the main
                // thread.
                new PgpMessageSender(this, account, messageInfo, passphrase).prepareRecipients();
                response = super.onStartCommand(intent, flags, startId);
            }
        } else {
            response = returnDropService(startId);
        }
        return response;
    }


}
