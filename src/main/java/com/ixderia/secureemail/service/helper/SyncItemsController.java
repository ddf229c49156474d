/*
 * Pulls mail and contact changes from Exchange for a list of folders and writes them into the
 * local stores, showing progress through the notification controller. sync calls syncFolder for
 * each id, which sends the standard contacts folder to syncContacts and every other folder to
 * syncMessages. Both read the folder's stored sync state, request changes with it or from the
 * start, apply created, deleted, updated and read-flag changes, and then save the new state.
 * syncFolder sets the shared folderName field before any store call, so the progress that
 * countListener reports carries the name of the folder being synced.
 */
package com.ixderia.secureemail.service.helper;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.ContactStore;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.database.sync.UpdateListener;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.exchange.PropertySets;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.FindItemResponse;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.IsGreaterThan;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.ItemShape;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.ReadFlagChange;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.SyncItemsResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;

public class SyncItemsController {
    /**
     * Receives a reset when sync starts, a zero-progress report when each folder starts, and
     * per-item counts through countListener.
     */
    NotificationController mNotificationController;
    private Service mExchangeService;
    private Account mAccount;
    private final static String TAG = "SyncItemsController";

    public SyncItemsController(Account account, NotificationController controller, Service exchangeService) {
        mAccount = account;
        mNotificationController = controller;
        mExchangeService = exchangeService;
    }


    /**
     * Primary-only accounts get exactly three entries, in the order inbox, sent, contacts.
     * Otherwise the stored synchronized list is used with inbox moved to the front, so [A, Inbox,
     * B] becomes [Inbox, A, B]. If inbox is not in that list, remove does nothing and inbox is
     * still added at index 0.
     */
    public String[] getDefaultFoldersToSync() {
        ArrayList<String> result = new ArrayList<>();
        if (mAccount.isSyncPrimaryFoldersOnly()) {
            result.add(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.INBOX));
            result.add(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.SENT_ITEMS));
            result.add(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.CONTACTS));
        } else {
            result = QueryHelper.getSynchronizedFolderIds(mAccount);
            // Inbox is always synced first
            String inboxId = QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.INBOX);
            result.remove(inboxId);
            result.add(0, inboxId);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Progress is reset before the folders are processed. One Boolean is emitted per folder id,
     * and an exception from any folder ends the stream with an error. One account's folders are
     * synced one at a time, so a message found by two syncs at once is stored once.
     */
    public Observable<Boolean> sync(String[] foldersToSync) {
        // This runs when sync is called, not when the stream is subscribed, and the null name
        // clears any earlier folder name from the progress display.
        mNotificationController.showSyncProgress(null, 0, 0);
        return Observable.from(foldersToSync)
                .flatMap(folderUid -> Observable.fromCallable(() -> {
                    synchronized (mAccount) {
                        // This path always passes force as false, so the stored sync state and the
                        // latest received time are used.
                        return syncFolder(folderUid, false);
                    }
                }));
    }


    private boolean syncFolder(String folderID, boolean force) throws ServiceException, RemoteException, OperationApplicationException {
        boolean result = false;
        // A null id returns false without any server call.
        if (folderID != null) {
            // Set before any store call so that countListener reports progress under this folder's
            // name.
            folderName = QueryHelper.getFolderName(mAccount.getId(), folderID);
            mNotificationController.showSyncProgress(folderName, 0, 0);
            boolean folderIsContacts = folderID.equals(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.CONTACTS));
            AppLogger.writeLocalLog(TAG, "Sync folder " + folderName + ". Account " + mAccount.getEmail());
            String syncState = QueryHelper.getSyncStatus(mAccount, folderID);
            if (folderIsContacts) {
                result = syncContacts(folderID, syncState, force);
            } else {
                result = syncMessages(folderID, syncState, force);
            }

        }
        return result;
    }


    /**
     * Works in two phases. First it finds messages received after the latest local received time,
     * stores them, and keeps their ids. A ServiceException in this phase is only logged, and the
     * sync goes on with an empty id list. Then syncItems is called with the stored state and those
     * ids.
     */
    private boolean syncMessages(String folderID, String syncStatus, boolean force) throws ServiceException, RemoteException,
            OperationApplicationException {
        List<ItemId> messsagesFind = new ArrayList();
        String findResult;
        try {
            long inboxLatest = 0;
            if (!force) {
                inboxLatest = MailSyncDb.getLatestReceivedTime(mAccount, folderID);
            }

            // When forced, inboxLatest stays 0, so Date(0) is the epoch and every message in the
            // folder matches.
            IsGreaterThan getLatestInbox = new IsGreaterThan(MessagePropertyPath.RECEIVED_TIME, new Date(inboxLatest));
            FindItemResponse response = mExchangeService.findItem(new FolderId(folderID), PropertySets.messageProperties, getLatestInbox);

            messsagesFind = MailSyncDb.syncInbox(mAccount, response.getItems(), countListener);
            findResult = "\tfindMessage found: " + messsagesFind.size();
        } catch (ServiceException findException) {
            findResult = "\tfindMessage error: " + findException.getMessage();
        }
        List<Item> newItems;
        SyncItemsResponse result;
        // An empty state, or force, sends null, which requests changes from the start instead of
        // from a saved point.
        if (!StringUtils.isNullOrEmpty(syncStatus) && !force)
            result = mExchangeService.syncItems(new FolderId(folderID), syncStatus, messsagesFind);
        else
            result = mExchangeService.syncItems(new FolderId(folderID), null, messsagesFind);

        String syncState = result.getState();
        newItems = result.getCreatedItems();
        // findResult collects every count so that a single log entry describes this folder's sync.
        findResult += "\n\tnewItems found: " + newItems.size();
        List<ItemId> deletedItems = result.getDeletedItems();

        findResult += "\n\tdeletedItems found: " + deletedItems.size();
        List<Item> updatedItems = result.getUpdatedItems();

        findResult += "\n\tupdatedItems found: " + updatedItems.size();
        List<ReadFlagChange> readFlaged = result.getReadFlagChangedItems();

        findResult += "\n\treadFlagChangedItems found: " + readFlaged.size();

        AppLogger.writeLocalLog(TAG, findResult);
        // The store writes run in order before setSyncStatus, so an exception in any of them
        // leaves the old state in place for the next attempt.
        MailSyncDb.syncInbox(mAccount, newItems, countListener);
        QueryHelper.deleteItems(mAccount, deletedItems, false, countListener);
        QueryHelper.saveItems(mAccount, updatedItems, mExchangeService, countListener);
        QueryHelper.updateReadFlags(mAccount, readFlaged);

        QueryHelper.setSyncStatus(mAccount, folderID, syncState);

        // The last inbox sync time is updated only for the inbox, and only after its new state has
        // been saved.
        if (folderID.equals(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.INBOX))) {
            mAccount.setLastInboxSync(System.currentTimeMillis());

        }
        AppLogger.writeLocalLog(TAG, "Saved");
        // Reaching here always returns true; failures show up as exceptions, not as false.
        return true;

    }


    /**
     * Collects each item's id, keeping the list order.
     */
    private List<ItemId> getItemIds(List<Item> items) {
        List<ItemId> itemIds = new ArrayList<>();
        for (Item item : items) {
            itemIds.add(item.getItemId());
        }
        return itemIds;
    }

    /**
     * Local contacts are pushed before the pull when the account saves contacts on the server. The
     * pull uses the contact property shape and asks for at most 1024 changes in this single call.
     */
    private boolean syncContacts(String folderID, String syncStatus, boolean force) throws ServiceException, RemoteException, OperationApplicationException {
        SyncItemsResponse result;
        if (mAccount.isSaveAccountContactsOnServer()) {
            pushContacts();
        }
        ItemShape props = new ItemShape(PropertySets.contactProperties);
        // An empty state, or force, sends null, which requests every contact from the start.
        if ((!StringUtils.isNullOrEmpty(syncStatus)) && (!force)) {
            result = mExchangeService.syncItems(new FolderId(folderID), props, syncStatus, 1024);
        } else {
            result = mExchangeService.syncItems(new FolderId(folderID), props, null, 1024);

        }
        String syncState = result.getState();
        List<Item> newItems = result.getCreatedItems();
        List<ItemId> deletedItems = result.getDeletedItems();
        List<Item> updatedItems = result.getUpdatedItems();
        List<ReadFlagChange> readFlaged = result.getReadFlagChangedItems();

        ContactStore.syncContacts(mAccount, newItems, mExchangeService, countListener);
        QueryHelper.deleteItems(mAccount, deletedItems, true, countListener);
        QueryHelper.saveItems(mAccount, updatedItems, mExchangeService, countListener);
        QueryHelper.updateReadFlags(mAccount, readFlaged);


        QueryHelper.setSyncStatus(mAccount, folderID, syncState);
        return true;
    }

    /**
     * Works in two passes. Contacts in LOCAL state are created on the server. Contacts in
     * LOCAL_UPDATE state are updated from their server copy. Each failure is logged and the loop
     * goes on, so one failing contact does not stop the rest, and these calls never let an
     * exception escape this method.
     */
    private void pushContacts() {
        ArrayList<JwsContactInfo> updateContacts = ContactStore.getContactsWithState(mAccount, SystemFolders.MessageState.LOCAL);
        AppLogger.logDebug("LOCAL_CONTACTS", updateContacts.size() + "");
        for (JwsContactInfo contact : updateContacts) {
            try {
                ExchangeController.createContact(mExchangeService, mAccount, contact);
                AppLogger.logDebug("LOCAL_CONTACTS", contact.getSyncId() + "");

            } catch (Exception error) {
                AppLogger.logError(error);
            }
        }
        ArrayList<JwsContactInfo> localUpdatedContact = ContactStore.getContactsWithState(mAccount, SystemFolders.MessageState.LOCAL_UPDATE);
        AppLogger.logDebug("LOCAL_Updated_CONTACTS", localUpdatedContact.size() + "");

        for (JwsContactInfo contact : localUpdatedContact) {
            try {
                // The server copy is fetched by sync id first, so updateContact gets both the
                // current server version and the local one.
                Contact servContact = mExchangeService.getContact(new ItemId(contact.getSyncId()));

                JwsContactInfo servContactInfo = JwsContactUtil.build(servContact);
                ExchangeController.updateContact(mExchangeService, mAccount, servContactInfo, contact);
            } catch (ServiceException error) {
                // ServiceException is caught before the general case so that its request body can
                // also be printed to standard output.
                AppLogger.logError(error);
                System.out.println(error.getRequestBody() + "");
            } catch (Exception error) {
                AppLogger.logError(error);
            }
        }
    }


    /**
     * Created with the instance and reads folderName each time it is called, so counts appear
     * under whichever folder syncFolder set last.
     */
    private UpdateListener countListener = new UpdateListener() {

        @Override
        public void onUpdate(int current, int total) {
            mNotificationController.showSyncProgress(folderName, current, total);
        }
    };

    /**
     * Empty until the first syncFolder call. It is shared between syncFolder and countListener.
     */
    String folderName = "";
}
