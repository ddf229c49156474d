/*
 * Brings the account's local folder list in line with the Exchange mailbox as an Rx stream. sync
 * reads the stored folder sync state, asks the server for changes below the mailbox root, then
 * passes the response to saveChanges together with two lookups, standard folder ids and blocked
 * folder ids. saveChanges writes the changes and the new state, after which the folder content URI
 * is notified and a local broadcast announces the change. Both lookups are built on first use and
 * kept in fields, so later syncs on the same instance reuse them without contacting the server
 * again.
 */
package com.ixderia.secureemail.service.helper;

import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.SyncFoldersResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;

public class SyncFoldersController {

    /**
     * Standard folders resolved to ids in getStandardFoldersMap; only those whose id can be found
     * end up in the map.
     */
    private final static StandardFolder[] STANDARD_FOLDERS = {StandardFolder.CONTACTS, StandardFolder.SENT_ITEMS,
            StandardFolder.INBOX, StandardFolder.DELETED_ITEMS, StandardFolder.DRAFTS, StandardFolder.OUTBOX};

    // Folders whose ids are passed to the store as blocked when saving created folders
    private final static StandardFolder[] BLOCKED_FOLDERS = {StandardFolder.CALENDAR, StandardFolder.NOTES,
            StandardFolder.JOURNAL, StandardFolder.TASKS};

    private Account mAccount;
    private Service mExchangeService;
    private Context mContext;
    /**
     * Folder id to standard folder; null until getStandardFoldersMap first runs.
     */
    private Map<String, StandardFolder> mStandardFoldersMap;
    /**
     * Blocked folder ids; null until getBlockedList first runs.
     */
    private Set<String> mBlockedFoldersId;

    public SyncFoldersController(Account account, Context context) {
        mAccount = account;
        mContext = context;
        // One Exchange service is made here and reused by every server call this instance makes.
        mExchangeService = account.makeExchangeService();
    }

    public Observable<SyncFoldersResponse> sync() {
        return Observable.fromCallable(() -> {
            String syncState = QueryHelper.getSyncStatusFolders(mAccount);
            return ExchangeController.syncFolders(mExchangeService, StandardFolder.MAILBOX_ROOT, syncState);
        })
                .flatMap(response ->
                        Observable.fromCallable(() -> saveChanges(response, getStandardFoldersMap(), getBlockedList()))
                )
                .map(response -> {
                    // Observers are told only after saveChanges returns, so anything they read
                    // from the provider already includes the stored changes.
                    mContext.getContentResolver().notifyChange(SecureEmailContentProvider.folderUri, null);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_FOLDERS_CHANGED.name()));
                    return response;
                });
    }

    /**
     * The sync state is stored last, so if an earlier write throws, the old state stays and the
     * next sync asks for the same changes again.
     */
    private SyncFoldersResponse saveChanges(SyncFoldersResponse result, Map<String, StandardFolder> standardFolders, Set<String> blockedFolders) throws RemoteException, OperationApplicationException {
        String syncState = result.getState();
        List<Folder> createdFolders = result.getCreatedFolders();
        List<FolderId> deletedFolders = result.getDeletedFolders();
        List<Folder> updatedFolders = result.getUpdatedFolders();

        QueryHelper.insertFolders(mAccount, createdFolders, blockedFolders, standardFolders);
        QueryHelper.deleteFolders(deletedFolders);
        QueryHelper.updateFolders(mAccount, updatedFolders);
        QueryHelper.updateSyncStatusFolders(mAccount, syncState);
        return result;
    }

    private Map<String, StandardFolder> getStandardFoldersMap() {
        if (mStandardFoldersMap == null) {
            // Each standard folder's id is first read from the store. If that id is missing it is
            // fetched from the server, and a failed fetch is logged and leaves the id empty, so
            // the filter drops that folder. For example, if DRAFTS has no stored id and its fetch
            // throws, the map holds five entries and stays that way for this instance. If two
            // folders resolved to the same id, toMap would throw.
            mStandardFoldersMap = StreamSupport.stream(Arrays.asList(STANDARD_FOLDERS))
                    .map(folder -> new Pair<String, StandardFolder>(QueryHelper.getFolderIdByStandard(mAccount, folder), folder))
                    .map(pair -> {
                        String id = pair.first;
                        // Folder not known locally yet: ask the server for its id
                        if (StringUtils.isNullOrEmpty(id)) {
                            try {
                                Folder folderExchange = ExchangeController.fetchFolder(mExchangeService, pair.second);
                                id = folderExchange.getFolderId().getId();
                            } catch (ServiceException e) {
                                AppLogger.logError(e);
                            }
                        }
                        return new Pair<>(id, pair.second);
                    })
                    .filter(pair -> !StringUtils.isNullOrEmpty(pair.first))
                    .collect(Collectors.toMap(i -> i.first, i -> i.second));

        }
        return mStandardFoldersMap;
    }


    private Set<String> getBlockedList() {
        if (mBlockedFoldersId == null) {
            // Every blocked folder is fetched from the server. A ServiceException yields null,
            // which the filter drops, and because the set is cached, a folder missing on the first
            // call stays left out for this instance.
            mBlockedFoldersId = StreamSupport.stream(Arrays.asList(BLOCKED_FOLDERS))
                    .map(folder -> {
                        try {
                            return ExchangeController.fetchFolder(mExchangeService, folder).getFolderId().getId();
                        } catch (ServiceException e) {
                            AppLogger.logDebug("SyncFolders", "Folder " + folder.name() + " not found, skipping.");
                            return null;
                        }
                    })
                    .filter(folderId -> !StringUtils.isNullOrEmpty(folderId))
                    .collect(Collectors.toCollection(() -> new HashSet<>()));
        }
        return mBlockedFoldersId;
    }


}
