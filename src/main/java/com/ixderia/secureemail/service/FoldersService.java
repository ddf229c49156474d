/*
 * Runs Exchange folder create and delete requests for an account in a background service. The
 * static create and delete helpers pack the action, account UUID and folder name or id into an
 * intent and start the service. onStartCommand resolves the account and builds an Rx chain: a
 * connectivity check, then the blocking Exchange call on the io scheduler. On success the chain
 * starts a folder sync and stops this start id. The Subscription is handed to register. Failures
 * go to handleError, except that a delete answered with ErrorItemNotFound only removes the folder
 * locally.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Response;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class FoldersService extends RXService {
    /**
     * The two action strings select the branch in onStartCommand's switch, and both intents also
     * carry ACCOUNT_UUID.
     */
    private static final String ACTION_CREATE = "com.ixderia.secureemail.service.FoldersService$action.CREATE";
    private static final String ACTION_DELETE = "com.ixderia.secureemail.service.FoldersService$action.DELETE";
    /**
     * Only queues the request; the folder is created later under the mailbox root, with folderName
     * as its name.
     */
    public static void create(Context context, String accountUuid, String folderName) {
        Intent i = new Intent(context, FoldersService.class);
        i.setAction(ACTION_CREATE);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.FOLDER_NAME.name(), folderName);
        context.startService(i);
    }

    /**
     * folderId is the Exchange folder id as a string, and onStartCommand wraps it in a FolderId.
     */
    public static void delete(Context context, String accountUuid, String folderId) {
        Intent i = new Intent(context, FoldersService.class);
        i.setAction(ACTION_DELETE);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int response;
        // An intent with no extras or no account UUID is dropped, and so is a UUID that matches no
        // stored account.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
            Account account = Preferences.getPreferences(this).getAccount(intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name()));
            if (account == null) {
                response = returnDropService(startId);
            } else {
                switch (intent.getAction()) {
                    case ACTION_CREATE: {
                        register(createFolder(account, intent.getExtras().getString(ExtraKey.FOLDER_NAME.name()), startId));
                        break;
                    }
                    case ACTION_DELETE: {
                        register(deleteFolder(account, new FolderId(intent.getExtras().getString(ExtraKey.FOLDER_ID.name())), startId));
                        break;
                    }
                }
                // Each chain calls stopSelf(startId) itself when it finishes, so the system need
                // not restart or redeliver.
                response = START_NOT_STICKY;
            }
        } else {
            response = returnDropService(startId);
        }
        return response;
    }

    /**
     * On error no sync is started, because the server state did not change, and the start id is
     * stopped directly.
     */
    private Subscription createFolder(Account account, String folderName, final int startId) {
        return NetworkUtils.checkInternetObservable()
                .map(networkInfo -> new Folder(folderName))
                .flatMap(folder -> createFolderObservable(account, folder))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        folderId -> syncFoldersAndStop(account, startId),
                        throwable -> {
                            handleError((Exception) throwable, account,true);
                            stopSelf(startId);
                        }
                );
    }

    private Observable<FolderId> createFolderObservable(Account account, Folder folder) {
        // fromCallable defers the blocking call until subscription, so it runs on the io thread,
        // and any exception it throws becomes onError.
        return Observable.fromCallable(() -> {return account.makeExchangeService().createFolder(folder, StandardFolder.MAILBOX_ROOT);});
    }

    private Subscription deleteFolder(Account account, FolderId folderId, final int startId) {
        return NetworkUtils.checkInternetObservable()
                .flatMap(networkInfo -> deleteFolderObservable(account, folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        response -> syncFoldersAndStop(account, startId),
                        throwable -> {
                            // ErrorItemNotFound means the folder is already gone on the server, so
                            // only the local row is removed.
                            if(isErrorItemNotFound(throwable)){
                                deleteFolderLocally(folderId);
                            } else {
                                handleError((Exception) throwable, account,true);
                            }
                            // A sync runs even after a failure, so the local folder list is
                            // brought back in line with the server.
                            syncFoldersAndStop(account, startId);
                        }
                );
    }

    /**
     * Exceptions are logged and swallowed, so the error path still reaches syncFoldersAndStop.
     */
    private void deleteFolderLocally(FolderId folderId){
        try {
            QueryHelper.deleteFolder(folderId);
        } catch(Exception e){
            AppLogger.logError(e);
        }
    }

    private boolean isErrorItemNotFound(Throwable e){
        // This matches only a ServiceException with this exact response code; network and other
        // errors fall through to handleError.
        return e instanceof ServiceException && ((ServiceException) e).getResponseCode().equals("ErrorItemNotFound");
    }

    private void syncFoldersAndStop(Account account, int startId) {
        SyncFoldersService.startSync(this, account.getUuid());
        // stopSelf(startId) stops the service only if startId is the latest start, so overlapping
        // requests keep it alive.
        stopSelf(startId);
    }

    private Observable<Response> deleteFolderObservable(Account account, FolderId folderId) {
        return Observable.fromCallable(() -> {return account.makeExchangeService().deleteFolder(folderId);});
    }

}
