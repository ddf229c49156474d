/*
 * Performs mailbox actions on Exchange messages: marking them read or unread, moving them,
 * deleting selected items and emptying a folder. Each action updates the local database and the
 * server on an RxJava io thread. Work arrives either from the static helpers, which pack an Intent
 * that onStartCommand unpacks, or from bound clients calling the MessageControlManager methods
 * through MessageControlBinder. Every action first checks a per-account map of ongoing operations
 * and silently does nothing if the account already has one. Otherwise it shows a progress
 * notification, registers its Subscriber in the map and runs the work; the subscriber then updates
 * the notification, frees the account's slot and, in onNext, starts a SyncItemsService sync.
 * onKill unsubscribes every registered subscriber and empties the map.
 */
package com.ixderia.secureemail.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;
import com.independentsoft.exchange.ConflictResolution;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.FindItemResponse;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Importance;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemChange;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.ItemInfoResponse;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MessageControlService extends BaseService implements MessageControlManager {
    /**
     * Intent actions that onStartCommand switches on; each one is set by exactly one of the static
     * helpers below.
     */
    private static final String ACTION_DELETE_ALL = "com.ixderia.secureemail.service.MessageControlService#action.DELETE_ALL";
    private static final String ACTION_MARK = "com.ixderia.secureemail.service.MessageControlService#action.MARK_AS";
    private static final String ACTION_DELETE = "com.ixderia.secureemail.service.MessageControlService#action.DELETE";
    private static final String ACTION_DELETE_ITEMS = "com.ixderia.secureemail.service.MessageControlService#action.DELETE_ITEMS";

    /**
     * Keyed by account id; each value pairs the progress notification text with the subscriber
     * running that account's job. The presence of a key is what blocks a second operation for the
     * same account. It is created lazily in getMessagesOngoingOps and is only touched through
     * synchronized methods.
     */
    private HashMap<Long, Pair<String, Subscriber>> mMessagesOngoingOps;

    /**
     * Handed out by onBind to every client; its only job is to return this service.
     */
    MessageControlBinder mBinder = new MessageControlBinder();

    /**
     * itemId is the server item id as a String; onStartCommand drops the request if the uuid
     * matches no account or the id is null.
     */
    public static void markMessage(Context context, String itemId, String accountUuid, boolean isRead) {
        Intent intent = new Intent(context, MessageControlService.class);
        intent.setAction(ACTION_MARK);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.MESSAGE_ID.name(), itemId);
        intent.putExtra(ExtraKey.IS_READ.name(), isRead);
        context.startService(intent);
    }

    /**
     * Unlike markMessage, the MESSAGE_ID extra here holds the whole serializable MessageItem, so
     * onStartCommand reads it with getSerializable; its folder and message ids are used to build a
     * one-row selection.
     */
    public static void delete(Context context, String accountUuid, MessageItem item, DeleteType deleteType) {
        Intent intent = new Intent(context, MessageControlService.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.MESSAGE_ID.name(), item);
        intent.putExtra(ExtraKey.DELETE_TYPE.name(), deleteType);
        context.startService(intent);
    }

    public static void deleteAll(Context context, String accountUuid, String folderId) {
        Intent intent = new Intent(context, MessageControlService.class);
        intent.setAction(ACTION_DELETE_ALL);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folderId);
        context.startService(intent);
    }

    /**
     * query is a raw SQL selection over the message preview table and is passed unchanged to
     * deleteItems, so it can match any number of rows and folders.
     */
    public static void deleteAllFromConversation(Context context, String accountUuid, String query, DeleteType deleteType) {
        Intent intent = new Intent(context, MessageControlService.class);
        intent.setAction(ACTION_DELETE_ITEMS);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.QUERY.name(), query);
        intent.putExtra(ExtraKey.DELETE_TYPE.name(), deleteType);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, missing extras or an empty action skips dispatch entirely and only
        // defers to the base class.
        if(intent == null || intent.getExtras()==null || TextUtils.isEmpty(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);

        String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
        // The lookup can return null for an unknown uuid; each branch checks account before
        // acting, so such requests are ignored without any notification.
        Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
        switch (intent.getAction()){
            case ACTION_MARK:
            {
                String itemId = intent.getExtras().getString(ExtraKey.MESSAGE_ID.name());
                // getBoolean yields false when the extra is absent, so a missing IS_READ marks the
                // message unread.
                boolean isRead = intent.getExtras().getBoolean(ExtraKey.IS_READ.name());
                if(account!=null && itemId!=null){
                    markReadUnreadImpl(account, isRead, itemId);
                }
            }
                break;
            case ACTION_DELETE:
            {
                MessageItem item = (MessageItem) intent.getExtras().getSerializable(ExtraKey.MESSAGE_ID.name());
                DeleteType deleteType = (DeleteType) intent.getExtras().getSerializable(ExtraKey.DELETE_TYPE.name());
                // The selection matches this account's userId, the item's folder and its item id.
                // The two strings go through sqlEscapeString, while the numeric account id is
                // concatenated directly. Example: account id 7, folder F1 and item A'B give userId
                // = 7 AND folderId = 'F1'  AND itemId = 'A''B'.
                if(account!=null && item!=null)
                    deleteItems(account, DatabaseContract.Tables.MessageColumns2.userId.name()+" = "+account.getId()+" AND "
                            +DatabaseContract.Tables.MessageColumns2.folderId.name()+" = "+DatabaseUtils.sqlEscapeString(item.getFolderId())+"  AND "
                            +DatabaseContract.Tables.MessageColumns2.itemId+" = "+DatabaseUtils.sqlEscapeString(item.getMessageId())+" ", deleteType);
            }
                break;
            case ACTION_DELETE_ALL:
            {
                String folderId = intent.getExtras().getString(ExtraKey.FOLDER_ID.name());
                if(account!=null && folderId!=null)
                    deleteAll(account, folderId);
            }
                break;
            case ACTION_DELETE_ITEMS:
            {
                String query = intent.getExtras().getString(ExtraKey.QUERY.name());
                DeleteType deleteType = (DeleteType) intent.getExtras().getSerializable(ExtraKey.DELETE_TYPE.name());
                if(account!=null && deleteType!=null && query!=null)
                    deleteItems(account, query, deleteType);
            }
                break;
        }
        // Every path, handled or ignored, ends with the base class's return value.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Subscriptions are cancelled before the base class tears the service down.
        onKill();
        super.onDestroy();
    }

    @Override
    public synchronized void onKill() {
        for (Pair<String, Subscriber> p : getMessagesOngoingOps().values()) {
            p.second.unsubscribe();
        }
        getMessagesOngoingOps().clear();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void markAsRead(Account account, String query) {
        markReadUnreadFromQuery(account, true, query);
    }

    @Override
    public void markAsUnread(Account account, String query) {
        markReadUnreadFromQuery(account, false, query);
    }

    private void markReadUnreadFromQuery(Account account, boolean isRead, String query) {
        // The query is first resolved into server item ids through getMessageIds, and that array
        // is passed as the varargs of markReadUnreadImpl.
        markReadUnreadImpl(account, isRead, getMessageIds(query));
    }

    /**
     * If the account already has a job, the request is dropped with no feedback. The 0, 0 progress
     * arguments give an indeterminate bar. The chain first checks connectivity: no connection
     * emits false straight to onNext, while a connection runs performMarkingMessages on an io
     * thread.
     */
    private void markReadUnreadImpl(final Account account, final boolean isRead, final String... itemIds) {
        if (!isOngoingOpsForAccount(account.getId())) {
            final NotificationController notificationController = SecureEmailApplication.getNotificationController(account.getUuid());
            String notificationText = getString(R.string.notification_marking_messages);
            notificationController.showProgress(notificationText, 0, 0);

            Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }


                @Override
                public void onError(Throwable e) {
                    // Exceptions from the local update or the server batches arrive here; the
                    // account slot is freed so new operations for it are accepted again.
                    handleError((Exception) e, account, true);

                    removeAccountFromOngoingOps(account.getId());
                    notificationController.showUnreadSummary(getString(R.string.notification_removing_messages_error));
                }

                @Override
                public void onNext(Boolean result) {
                    // onNext runs for both outcomes: true shows the done text and false shows the
                    // no-connection text. Either way an inbox sync is started and the slot is
                    // released.
                    notificationController.showUnreadSummary(getString(result ? R.string.notification_marking_messages_done : R.string.no_internet_connection_available));
                    SyncItemsService.startSync(getApplicationContext(), account.getUuid(), QueryHelper.getFolderIdByStandard(account, StandardFolder.INBOX));

                    removeAccountFromOngoingOps(account.getId());
                }
            };

            // The subscriber is registered before subscribing because the work runs
            // asynchronously. Registering afterwards could let a fast onNext remove the entry
            // before it is put, leaving a stale entry that blocks the account.
            putAccountToOngoingOps(account.getId(), notificationText, subscriber);
            NetworkUtils.checkInternetObservable()
                    .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(Boolean aBoolean) {
                            if (!aBoolean)
                                return Observable.just(false);
                            return Observable.fromCallable(() -> performMarkingMessages(account, isRead, itemIds));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
        }
    }

    /**
     * The local rows are updated before any server call. Each id produces two changes: IS_READ,
     * and IMPORTANCE set to NORMAL when read or HIGH when unread. The counter i counts ids rather
     * than changes, so a batch of 100 changes goes out every 50 ids. Example: 120 ids are sent as
     * 50, 50, then the remaining 20 ids (40 changes) after the loop. Server exceptions propagate
     * to onError; otherwise the method always returns true.
     */
    private boolean performMarkingMessages(Account account, boolean isRead, String[] itemIds) throws ServiceException, RemoteException, OperationApplicationException {
        MailSyncDb.setItemsRead(account, isRead, itemIds);

        final Service service = account.makeExchangeService();
        List<ItemChange> changes = new ArrayList<>();
        int i = 0;
        for (String id : itemIds) {
            i++;
            changes.add(new ItemChange(new ItemId(id), new Property(MessagePropertyPath.IS_READ, isRead)));
            changes.add(new ItemChange(new ItemId(id), new Property(MessagePropertyPath.IMPORTANCE, isRead?Importance.NORMAL:Importance.HIGH)));
            // Send the updates to the server in batches
            int limit = 50;
            if (i >= limit) {
                service.updateItem(changes, ConflictResolution.ALWAYS_OVERWRITE);
                changes.clear();
                i = 0;
            }
        }
        if (changes.size() > 0)
            service.updateItem(changes, ConflictResolution.ALWAYS_OVERWRITE);
        return true;
    }

    @Override
    public void move(Account account, String sourceFolderId, String targetFolderId, String query) {
        // For a query-based move, the source and target folders are the ones passed on to the
        // post-move sync.
        moveItemsImpl(account, targetFolderId, getMessageIds(query), new String[]{sourceFolderId, targetFolderId});
    }

    @Override
    public void move(Account account, String targetFolderId, MessageItem... items) {
        // The sets drop duplicate ids. The folder set gathers every item's source folder plus the
        // target, so each affected folder is synced once after the move. Set order is not
        // preserved.
        Set<String> folderIds = new HashSet<>();
        Set<String> messageIds = new HashSet<>();
        for (MessageItem item : items) {
            folderIds.add(item.getFolderId());
            messageIds.add(item.getMessageId());
        }
        folderIds.add(targetFolderId);
        moveItemsImpl(account, targetFolderId, messageIds.toArray(new String[messageIds.size()]), folderIds.toArray(new String[folderIds.size()]));
    }

    /**
     * Follows the same slot, notification and subscriber pattern as marking, but without the
     * connectivity check. The progress bar starts indeterminate and becomes determinate inside
     * performMoveMessages.
     */
    private void moveItemsImpl(final Account account, String targetFolderId, String[] itemIds, final String[] modifiedFolderIds) {
        if (!isOngoingOpsForAccount(account.getId())) {
            final NotificationController notificationController = SecureEmailApplication.getNotificationController(account.getUuid());
            String notificationText = getString(R.string.notification_moving_messages);
            notificationController.showProgress(notificationText, 0, 0);

            Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    handleError((Exception) e, account, true);
                    notificationController.showUnreadSummary(getString(R.string.notification_moving_messages_error));
                    removeAccountFromOngoingOps(account.getId());
                }

                @Override
                public void onNext(Boolean result) {
                    notificationController.showUnreadSummary(getString(R.string.notification_moving_messages_done));
                    SyncItemsService.startSync(MessageControlService.this, account.getUuid(), modifiedFolderIds);
                    removeAccountFromOngoingOps(account.getId());
                }
            };

            putAccountToOngoingOps(account.getId(), notificationText, subscriber);
            Observable.fromCallable(() -> performMoveMessages(account, targetFolderId, notificationController, itemIds))
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
        }
    }

    /**
     * The local move comes first, and its failure is only logged so the server moves still run.
     * The target is then looked up on the server to get its FolderId. Items move one at a time,
     * and the id in the first returned item replaces the old id in the local row. A failing
     * moveItem call propagates and aborts the rest of the items, while earlier moves stay done.
     */
    private boolean performMoveMessages(Account account, String targetFolderId, NotificationController notificationController, String[] itemIds) throws ServiceException {
        int i = 0;
        Service service = account.makeExchangeService();
        try {
            QueryHelper.moveItems(account, itemIds, targetFolderId);
        }catch (Exception ex){
            AppLogger.logError(ex);
        }
        FolderId fId = service.getFolder(targetFolderId).getFolderId();
        String notificationText = getString(R.string.notification_moving_messages);
        for (String itemId : itemIds) {
            // Post-increment means the bar shows the items already handled: the first call is 0 of
            // n and the last is n-1 of n.
            notificationController.showProgress(notificationText, i++, itemIds.length);
            ItemInfoResponse r = service.moveItem(new ItemId(itemId), fId);
            try {
                QueryHelper.changeItemId(account.getId(), itemId, r.getItems().get(0).getItemId().getId());
            }catch (Exception ex){
                AppLogger.logError(ex);
            }
        }
        return true;
    }

    /**
     * Returns null when the provider gives no cursor and an empty array when nothing matches;
     * otherwise the ids come in cursor order.
     */
    private String[] getMessageIds(String query) {
        String[] messageIds = null;
        Cursor cursor = getContentResolver().query(SecureEmailContentProvider.messagePreviewUri, new String[]{DatabaseContract.Tables.MessageColumns2.itemId.name()}, query, null, null);
        List<String> ids = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(DatabaseContract.Tables.MessageColumns2.itemId.name());
                do {
                    ids.add(cursor.getString(idIndex));
                } while (cursor.moveToNext());
            }
            cursor.close();
            messageIds = ids.toArray(new String[ids.size()]);
        }
        return messageIds;
    }

    @Override
    public void deleteItems(final Account account, String query, DeleteType deleteType) {
        if (!isOngoingOpsForAccount(account.getId())) {
            String notificationText = getString(R.string.notification_removing_messages);
            final NotificationController notificationController = SecureEmailApplication.getNotificationController(account.getUuid());
            notificationController.showProgress(notificationText, 0, 0);

            Subscriber<String[]> subscriber = new Subscriber<String[]>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError((Exception) e, account, true);
                    removeAccountFromOngoingOps(account.getId());
                    notificationController.showUnreadSummary(getString(R.string.notification_removing_messages_error));
                }

                @Override
                public void onNext(String[] modifiedFolderIds) {
                    notificationController.showUnreadSummary(getString(R.string.notification_removing_messages_done));
                    SyncItemsService.startSync(MessageControlService.this, account.getUuid(), modifiedFolderIds);
                    removeAccountFromOngoingOps(account.getId());
                }
            };

            putAccountToOngoingOps(account.getId(), notificationText, subscriber);
            Observable.fromCallable(() -> deleteItemsImpl(account, query, deleteType))
                    .map(aBoolean -> getFolderIds(account, query, deleteType))
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
        }
    }

    /**
     * DISTINCT is prefixed to the projected column, and the set deduplicates again. A
     * MOVE_TO_DELETED_ITEMS delete also adds the account's Deleted Items folder, since the
     * messages land there. A null cursor yields an empty array, so the sync is started with no
     * folders.
     */
    private String[] getFolderIds(Account account, String query, DeleteType deleteType) {
        String[] folderIds = null;
        Cursor cursor = getContentResolver().query(SecureEmailContentProvider.messagePreviewUri, new String[]{"DISTINCT " + DatabaseContract.Tables.MessageColumns2.folderId.name()}, query, null, null);

        if (cursor != null) {
            Set<String> ids = new HashSet<>();
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (deleteType.equals(DeleteType.MOVE_TO_DELETED_ITEMS))
                ids.add(QueryHelper.getFolderIdByStandard(account, StandardFolder.DELETED_ITEMS));
            folderIds = ids.toArray(new String[ids.size()]);
        } else {
            folderIds = new String[0];
        }
        return folderIds;
    }

    /**
     * put replaces any existing entry for the account; callers call it only after
     * isOngoingOpsForAccount has returned false.
     */
    private synchronized void putAccountToOngoingOps(long accountId, String notificationText, Subscriber subscriber) {
        getMessagesOngoingOps().put(accountId, new Pair<>(notificationText, subscriber));
    }

    private synchronized void removeAccountFromOngoingOps(long accountId) {
        getMessagesOngoingOps().remove(accountId);
    }

    /**
     * For HARD_DELETE, every row matching the query gets state DELETED locally before the server
     * call. A failing server delete is reported through handleError but not rethrown, so the
     * subscriber still takes the success path and the sync runs. The result is true whenever a
     * cursor was returned, even with no rows, and false only when the cursor is null.
     */
    private boolean deleteItemsImpl(Account account, String query, DeleteType deleteType) throws ServiceException, RemoteException, OperationApplicationException {
        Cursor cursor = getContentResolver().query(SecureEmailContentProvider.messagePreviewUri, new String[]{DatabaseContract.Tables.MessageColumns2.itemId.name()}, query, null, null);
        boolean result = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<ItemId> ids = new ArrayList<>();
                do {
                    String id = cursor.getString(0);
                    // Draft and outbox items are handled locally and not sent to the server
                    if (id.startsWith("DRAFT_") || id.startsWith("OUTBOX_")) {
                        QueryHelper.loadMessage(id);
                    } else{
                        ids.add(new ItemId(id));
                    }
                } while (cursor.moveToNext());

                // Only hard deletes change the local state here; the other delete types rely on
                // the later sync.
                if (deleteType.equals(DeleteType.HARD_DELETE)) {
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Tables.MessageColumns2.state.name(), SystemFolders.MessageState.DELETED.name());
                    getContentResolver().update(SecureEmailContentProvider.messagePreviewUri, values, query, null);
                }
                try {
                    // If every matched row was a draft or outbox item, this call receives an empty
                    // list.
                    account.makeExchangeService().deleteItem(ids, deleteType);
                } catch (Exception e) {
                    handleError(e, account, true);
                }
            }
            cursor.close();
            result = true;
        }
        return result;
    }

    @Override
    public void deleteAll(final Account account, final String folderId) {
        if (!isOngoingOpsForAccount(account.getId())) {
            final NotificationController notificationController = SecureEmailApplication.getNotificationController(account.getUuid());
            String notificationText = getString(R.string.notification_removing_messages);

            notificationController.showProgress(notificationText, 0, 0);

            Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    handleError((Exception) e, account, true);
                    removeAccountFromOngoingOps(account.getId());
                    notificationController.showUnreadSummary(getString(R.string.notification_removing_messages_error));
                }

                @Override
                public void onNext(Boolean result) {
                    notificationController.showUnreadSummary(getString(R.string.notification_removing_messages_done));
                    SyncItemsService.startSync(MessageControlService.this, account.getUuid(), folderId);
                    removeAccountFromOngoingOps(account.getId());
                }
            };

            putAccountToOngoingOps(account.getId(), notificationText, subscriber);
            Observable.fromCallable(() -> deleteAllImpl(account, folderId))
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
        }
    }

    @Override
    public synchronized String isOngoingOperationForAccount(long accountId) {
        Pair<String, Subscriber> pair = getMessagesOngoingOps().get(accountId);
        return pair != null ? pair.first : null;
    }

    private synchronized boolean isOngoingOpsForAccount(long accountId) {
        return getMessagesOngoingOps().keySet().contains(accountId);
    }

    /**
     * The folder's messages are first marked locally through setFolderMessagesState, then listed
     * on the server with findItem and hard-deleted one by one. A null folderId leaves r null and
     * returns false without touching the server. A not-found error, detected by its message text,
     * means the item is already gone, so its local copy is removed and the loop continues. Any
     * other ServiceException aborts the loop and reaches onError.
     */
    private boolean deleteAllImpl(Account account, String folderId) throws ServiceException, RemoteException, OperationApplicationException {
        QueryHelper.setFolderMessagesState(account, folderId, true);
        Service service = account.makeExchangeService();
        FindItemResponse r = null;
        if (folderId != null)
            r = service.findItem(new FolderId(folderId));
        if (r == null)
            return false;
        for (Item i : r.getItems()) {
            try {
                service.deleteItem(i.getItemId(), DeleteType.HARD_DELETE);
            } catch (ServiceException ex) {
                if (ex.getMessage().contains("The specified object was not found in the store")) {
                    handleDeletedError(account, folderId, i.getItemId().getId());
                }else throw ex;
            }
        }
        return true;
    }

    /**
     * Synchronized lazy creation ensures that all callers share a single map.
     */
    public synchronized HashMap<Long, Pair<String, Subscriber>> getMessagesOngoingOps() {
        if(mMessagesOngoingOps==null){
            mMessagesOngoingOps = new HashMap<>();
        }
        return mMessagesOngoingOps;
    }

    /**
     * The only difference between the branches is the boolean passed to QueryHelper.deleteItems,
     * which is true only when folderId is the account's standard Contacts folder.
     */
    private void handleDeletedError(Account account, String folderId, String itemId) throws ServiceException, RemoteException, OperationApplicationException {
        ArrayList<ItemId> itemIds = new ArrayList<>();
        itemIds.add(new ItemId(itemId));

        if (folderId.equals(QueryHelper.getFolderIdByStandard(account, StandardFolder.CONTACTS)))
            QueryHelper.deleteItems(account, itemIds, true, null);
        else QueryHelper.deleteItems(account, itemIds, false, null);
    }

    /**
     * Bound clients call getMessageControlManager to get the service instance itself. This direct
     * reference works only for clients in the same process.
     */
    public class MessageControlBinder extends Binder {
        public MessageControlManager getMessageControlManager(){
            return MessageControlService.this;
        }
    }

}
