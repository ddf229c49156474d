/*
 * Queues contact changes for one account (add, update, delete, photo change and favorite toggle)
 * and applies them off the main thread. The static helpers pack their arguments into an Intent
 * whose action is an Action name and whose extras are keyed by Fields, then start the service.
 * onStartCommand resolves the account, reads the extras back and passes a Runnable to execute. The
 * runnables write the local contact store first and then, if the account saves contacts on the
 * server, push the change through Exchange. On a failed push they put the item's state back to a
 * local state, and each runnable ends with stopSelf for its own startId.
 */
package com.ixderia.secureemail.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.ContactStore;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Service;

import java.util.ArrayList;

public class ContactsService extends SingleThreadedExecutorService {

    /**
     * These names travel as the Intent action string and are parsed back with valueOf in
     * onStartCommand, so renaming a constant changes the value a caller must send.
     */
    enum Action { addContact, updateContact, deleteContacts, updatePhoto, markAsFavorite }

    /**
     * IS_FROM_UI is true only when the caller's context is an Activity; a call made with the
     * application context records false. The runnables pass this flag on to handleError.
     */
    public static void create(Context context, String accountUuid, JwsContactInfo contactInfo) {
        Intent i = new Intent(context, ContactsService.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(Fields.CONTACT_FIELD.name(), contactInfo);
        i.putExtra(Fields.IS_FROM_UI.name(), context instanceof Activity);
        i.setAction(Action.addContact.name());

        context.startService(i);
    }

    /**
     * Both the old and the new contact are sent, because the update runnable needs the old one's
     * sync id to revert its state if the server push fails.
     */
    public static void update(Context context, String accountUuid, JwsContactInfo oldContact, JwsContactInfo newContactInfo) {
        Intent i = new Intent(context, ContactsService.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(Fields.CONTACT_FIELD.name(), oldContact);
        i.putExtra(Fields.CONTACT_NEW_INFO.name(), newContactInfo);
        i.putExtra(Fields.IS_FROM_UI.name(), context instanceof Activity);
        i.setAction(Action.updateContact.name());

        context.startService(i);
    }

    public static void markAsFavorite(Context context, String accountUuid, JwsContactInfo contactInfo, boolean isFavorite) {
        Intent i = new Intent(context, ContactsService.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(Fields.CONTACT_FIELD.name(), contactInfo);
        i.putExtra(Fields.IS_FAVORITE.name(), isFavorite);
        i.putExtra(Fields.IS_FROM_UI.name(), context instanceof Activity);
        i.setAction(Action.markAsFavorite.name());

        context.startService(i);
    }

    public static void updatePhoto(Context context, String accountUuid, JwsContactInfo contactInfo, String photoUri) {
        Intent i = new Intent(context, ContactsService.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(Fields.CONTACT_FIELD.name(), contactInfo);
        i.putExtra(Fields.PHOTO_URI.name(), photoUri);
        i.putExtra(Fields.IS_FROM_UI.name(), context instanceof Activity);
        i.setAction(Action.updatePhoto.name());

        context.startService(i);
    }

    /**
     * The varargs arrive as a String array, so delete(context, uuid) with no ids sends an empty
     * array, and DeleteContactsRunnable returns on it at once.
     */
    public static void delete(Context context, String accountUuid, String... contactsList) {
        Intent i = new Intent(context, ContactsService.class);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        i.putExtra(Fields.CONTACT_LIST.name(), contactsList);
        i.putExtra(Fields.IS_FROM_UI.name(), context instanceof Activity);
        i.setAction(Action.deleteContacts.name());

        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is queued when the intent or its extras are missing, so no runnable calls
        // stopSelf for this startId.
        if (intent == null || intent.getExtras() == null) { return START_NOT_STICKY; }

        String accountUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
        // An account uuid that Preferences does not know drops the request in the same way.
        Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
        if (account == null) { return START_NOT_STICKY; }

        // Check if service started from the UI
        boolean isFromUI = intent.getExtras().getBoolean(Fields.IS_FROM_UI.name(), false);

        setUserIdentifier(account.getEmail());

        String action = intent.getAction();

        // valueOf throws for a null or unknown action string. The helpers above always set one of
        // the Action names.
        switch (Action.valueOf(action)) {
            case addContact:
                // All extras are read here on the calling thread, and the runnables receive only
                // the decoded objects and the startId.
                JwsContactInfo contactInfo = (JwsContactInfo) intent.getExtras().getSerializable(Fields.CONTACT_FIELD.name());
                execute(new CreateContactRunnable(account, contactInfo, startId, isFromUI));
                break;
            case updateContact:
                JwsContactInfo oldContact = (JwsContactInfo) intent.getExtras().getSerializable(Fields.CONTACT_FIELD.name());
                JwsContactInfo newContactInfo = (JwsContactInfo) intent.getExtras().getSerializable(Fields.CONTACT_NEW_INFO.name());
                execute(new UpdateContactRunnable(account, oldContact, newContactInfo, startId, isFromUI));
                break;
            case deleteContacts:
                String[] contactsList = intent.getStringArrayExtra(Fields.CONTACT_LIST.name());
                execute(new DeleteContactsRunnable(account, contactsList, startId, isFromUI));
                break;
            case updatePhoto:
                JwsContactInfo contactInfo2 = (JwsContactInfo) intent.getExtras().getSerializable(Fields.CONTACT_FIELD.name());
                String photoUri = intent.getExtras().getString(Fields.PHOTO_URI.name());
                execute(new UpdateContactPhotoRunnable(account, contactInfo2, photoUri, startId, isFromUI));
                break;
            case markAsFavorite:
                JwsContactInfo contact  = (JwsContactInfo) intent.getExtras().getSerializable(Fields.CONTACT_FIELD.name());
                // A missing IS_FAVORITE extra reads as false, which would clear the favorite flag.
                boolean isFavorite = intent.getExtras().getBoolean(Fields.IS_FAVORITE.name());
                execute(new MarkAsFavoriteRunnable(account, contact, isFavorite, startId, isFromUI));
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Sets or clears a contact's favorite flag locally, then on the server when the account keeps
     * contacts there.
     */
    private class MarkAsFavoriteRunnable implements Runnable {
        private final Account mAccount;
        private final JwsContactInfo mContact;
        private final boolean mIsFavorite;
        private final int mStartId;
        private boolean mIsFromUI;

        MarkAsFavoriteRunnable(Account account, JwsContactInfo contact, boolean isFavorite, int startId, boolean isFromUI) {
            mAccount = account;
            mContact = contact;
            mIsFavorite = isFavorite;
            mStartId = startId;
            mIsFromUI = isFromUI;
        }

        @Override
        public void run() {
            // The setting is read once, so the local state written below and the decision to push
            // always agree even if the setting changes while this runs.
            boolean isSaveAccountContactsOnServer = mAccount.isSaveAccountContactsOnServer();

            Service exchangeService = mAccount.makeExchangeService();

            try {
                // PROCESSING is written when a server push follows. Otherwise the state is
                // LOCAL_UPDATE, the same state the failure path writes back.
                ContactStore.updateFavorite(mAccount, mContact, mIsFavorite, (isSaveAccountContactsOnServer ? SystemFolders.MessageState.PROCESSING : SystemFolders.MessageState.LOCAL_UPDATE));
            } catch (RemoteException | OperationApplicationException e) {
                // A local store failure is only logged, and the server push below still runs.
                AppLogger.logError(e);
            }

            // In this branch a contacts sync is started in the finally block, so it runs whether
            // the push succeeded or threw.
            if (isSaveAccountContactsOnServer) {
                try {

                    ExchangeController.setFavorite(exchangeService, mContact, mIsFavorite);

                } catch (Exception e) {

                    try {
                        // Moves the row out of PROCESSING after a failed push. The nested try
                        // makes sure handleError is still reached if this write also fails.
                        ContactStore.updateItemState(mAccount, mContact.getSyncId(), SystemFolders.MessageState.LOCAL_UPDATE);
                    } catch (Exception ex) {
                        AppLogger.logError(ex);
                    }

                    handleError(e, mAccount, mIsFromUI);

                } finally {
                    // Sync contact
                    ContactOperations.startContactsSync(ContactsService.this, mAccount);
                }
            }

            // stopSelf(startId) stops the service only if no later start command has arrived, so a
            // command queued behind this one keeps the service alive.
            ContactsService.this.stopSelf(mStartId);
        }
    }

    /**
     * Removes contacts by id: their photo files first, then marks the rows, deletes them on the
     * server when enabled, and finally deletes the rows. mContactIDs and mExchangeService are
     * filled in during run.
     */
    private class DeleteContactsRunnable implements Runnable {
        private Account mAccount;
        private final String[] mContactsList;
        private int mStartId;
        private boolean mIsFromUI;
        private ArrayList<String> mContactIDs;
        private Service mExchangeService;

        DeleteContactsRunnable(Account account, String[] mContacts, int startId, boolean isFromUI) {
            mAccount = account;
            mContactsList = mContacts;
            mStartId = startId;
            mIsFromUI = isFromUI;
        }

        @Override
        public void run() {
            try {
                // Returning inside the try still reaches the finally block, so an empty request
                // also calls stopSelf.
                if (mContactsList == null || mContactsList.length <= 0) { return; }

                // Delete Contacts photos
                for (String id : mContactsList) {
                    // The photo path is looked up in the store by id, so this loop runs before any
                    // rows are marked or deleted below.
                    String photoUri = ContactStore.getPhotoPath(id);
                    if (!StringUtils.isNullOrEmpty(photoUri)) {
                        FileUtil.deleteUriFile(photoUri);
                    }
                }

                // Mark items as DELETED in contacts DB
                mContactIDs = ContactStore.markItemsDeleted(mAccount, mContactsList);
                // markItemsDeleted returns the strings that are turned into Exchange ItemIds
                // below. When it returns none, there is nothing to send or delete.
                if (mContactIDs.isEmpty()) { return; }

                // Get Exchange Service
                mExchangeService = mAccount.makeExchangeService();

                // Delete contacts on the server
                ArrayList<ItemId> contactIds = new ArrayList<>();
                // For example, two marked contacts give a two-element ItemId list that is deleted
                // in one server call.
                for (String syncId : mContactIDs) {
                    contactIds.add(new ItemId(syncId));
                }

                // Local-only accounts skip the server call but still remove the rows. A server
                // exception jumps to catch before deleteItems, so those rows stay marked.
                if (mAccount.isSaveAccountContactsOnServer()) { mExchangeService.deleteItem(contactIds); }

                // Delete the contacts marked as DELETED from the contacts DB
                ContactStore.deleteItems(mAccount, mContactIDs);

            } catch (Exception e) {
                // Every failure in this runnable, including a failure in the local store, is
                // passed to handleError, unlike the other runnables, which only log local errors.
                handleError(e, mAccount, mIsFromUI);
            } finally {
                ContactsService.this.stopSelf(mStartId);
            }
        }
    }

    /**
     * Replaces a contact's photo: it deletes the old file, records the new URI locally, then
     * replaces the photo on the server item when enabled.
     */
    private class UpdateContactPhotoRunnable implements Runnable {
        private final Account mAccount;
        private final JwsContactInfo mJwsContactInfo;
        private final String mPhotoUri;
        private final int mStartId;
        private boolean mIsFromUI;

        UpdateContactPhotoRunnable(Account account, JwsContactInfo contactInfo, String photoUri, int startId, boolean isFromUI) {
            mAccount = account;
            mJwsContactInfo = contactInfo;
            mPhotoUri = photoUri;
            mStartId = startId;
            mIsFromUI = isFromUI;
        }
        @Override
        public void run() {
            boolean isSaveAccountContactsOnServer = mAccount.isSaveAccountContactsOnServer();

            Service exchangeService = mAccount.makeExchangeService();

            // Delete current photo file from the device
            if (!StringUtils.isNullOrEmpty(mJwsContactInfo.photoUri)) {
                // The old file path comes from the contact passed in, so the file is removed even
                // if the database update below fails.
                FileUtil.deleteUriFile(mJwsContactInfo.photoUri);
            }

            // Update Contact photo local database
            try {

                // The state is chosen as in the favorite runnable: PROCESSING when a server push
                // follows, LOCAL_UPDATE otherwise.
                SystemFolders.MessageState messageState = isSaveAccountContactsOnServer ? SystemFolders.MessageState.PROCESSING : SystemFolders.MessageState.LOCAL_UPDATE;

                ContactStore.updateContactPhoto(mAccount, mJwsContactInfo, mPhotoUri, messageState);

            } catch (RemoteException | OperationApplicationException e) {
                AppLogger.logError(e);
            }

            if (isSaveAccountContactsOnServer) {

                try {

                    // The current server item is fetched by its sync id first, and its photo is
                    // then replaced with the new URI. A failure in either call reaches the catch
                    // block.
                    ExchangeController.replaceContactPhoto(exchangeService,
                            ExchangeController.fetchContact(exchangeService, new ItemId(mJwsContactInfo.syncId)), mPhotoUri);

                } catch (Exception e) {

                    try {
                        // The row is set back to LOCAL_UPDATE, and this write is kept apart from
                        // handleError so that a second failure cannot skip the handler.
                        ContactStore.updateItemState(mAccount, mJwsContactInfo.syncId, SystemFolders.MessageState.LOCAL_UPDATE);
                    } catch (Exception ex) {
                        AppLogger.logError(ex);
                    }

                    handleError(e, mAccount, mIsFromUI);

                } finally {
                    // Sync contact
                    ContactOperations.startContactsSync(ContactsService.this, mAccount);
                }
            }

            ContactsService.this.stopSelf(mStartId);
        }
    }

    /**
     * Applies an edit from the old contact to the new one, locally and then on the server when
     * enabled, with the same state handling as the other update runnables.
     */
    private class UpdateContactRunnable implements Runnable {
        private Account mAccount;
        private JwsContactInfo mOldContact;
        private JwsContactInfo mNewContact;
        private int mStartId;
        private boolean mIsFromUI;

        UpdateContactRunnable(Account account, JwsContactInfo oldContact, JwsContactInfo newContact, int startId, boolean isFromUI) {
            mAccount = account;
            mOldContact = oldContact;
            mNewContact = newContact;
            mStartId = startId;
            mIsFromUI = isFromUI;
        }
        @Override
        public void run() {
            boolean isSaveAccountContactsOnServer = mAccount.isSaveAccountContactsOnServer();

            Service exchangeService = mAccount.makeExchangeService();

            try {

                SystemFolders.MessageState itemState = isSaveAccountContactsOnServer ? SystemFolders.MessageState.PROCESSING : SystemFolders.MessageState.LOCAL_UPDATE;

                // Both versions are given to the store so it can match the existing row and write
                // the new values.
                ContactStore.updateContact(mAccount, mOldContact, mNewContact, itemState);

            } catch (RemoteException | OperationApplicationException e) {
                AppLogger.logError(e);
            }

            if (isSaveAccountContactsOnServer) {
                try {
                    ExchangeController.updateContact(exchangeService, mAccount, mOldContact, mNewContact);

                } catch (Exception e) {
                    try {
                        // The old contact's sync id names the row, since that is the one the local
                        // update was applied to.
                        ContactStore.updateItemState(mAccount, mOldContact.getSyncId(), SystemFolders.MessageState.LOCAL_UPDATE);
                    } catch (Exception ex) {
                        AppLogger.logError(ex);
                    }

                    handleError(e, mAccount, mIsFromUI);
                } finally {
                    // Sync contact
                    ContactOperations.startContactsSync(ContactsService.this, mAccount);
                }
            }

            ContactsService.this.stopSelf(mStartId);
        }
    }

    /**
     * Inserts a new contact, then creates it on the server when enabled. Unlike the other
     * runnables, it does not start a contacts sync afterwards.
     */
    private class CreateContactRunnable implements Runnable {
        private Account mAccount;
        private JwsContactInfo mJwsContactInfo;
        private int mStartId;
        private boolean mIsFromUI;

        CreateContactRunnable(Account account, JwsContactInfo contact, int startId, boolean isFromUI) {
            mAccount = account;
            mJwsContactInfo = contact;
            mStartId = startId;
            mIsFromUI = isFromUI;
        }

        @Override
        public void run() {
            boolean isSaveAccountContactsOnServer = mAccount.isSaveAccountContactsOnServer();

            Service exchangeService = mAccount.makeExchangeService();

            try {

                // New contacts use LOCAL rather than LOCAL_UPDATE for local-only accounts, and the
                // failure path below writes LOCAL as well.
                SystemFolders.MessageState itemState = isSaveAccountContactsOnServer ? SystemFolders.MessageState.PROCESSING : SystemFolders.MessageState.LOCAL;

                ContactStore.insertContact(mAccount, mJwsContactInfo, itemState);

            } catch (RemoteException | OperationApplicationException e) {
                AppLogger.logError(e);
            }

            if (isSaveAccountContactsOnServer) {

                try {

                    ExchangeController.createContact(exchangeService, mAccount, mJwsContactInfo);

                } catch (Exception e) {

                    try {
                        // A failed server create leaves the inserted row in LOCAL state instead of
                        // PROCESSING.
                        ContactStore.updateItemState(mAccount, mJwsContactInfo.getSyncId(), SystemFolders.MessageState.LOCAL);
                    } catch (Exception ex) {
                        AppLogger.logError(ex);
                    }
                    handleError(e, mAccount, mIsFromUI);
                }
            }

            ContactsService.this.stopSelf(mStartId);
        }
    }

    /**
     * These are the extra keys used by both the helpers and onStartCommand. Each constant's name()
     * is the key string, so a sender and a reader must use the same constant.
     */
    private enum Fields  {
        CONTACT_FIELD,
        CONTACT_NEW_INFO,
        ACTION_FIELD,
        ITEM_ID,
        CONTACT_LIST,
        PHOTO_URI,
        IS_FAVORITE,
        IS_FROM_UI
    }
}
