/*
 * Keeps the local contact table of the e-mail provider in step with each account. It reads rows,
 * stores local edits, records sync states and imports contacts fetched from an Exchange service.
 * Rows are addressed by the pair of item id and account id, and most writes are packed into a
 * ContentProviderOperation batch applied through the content resolver. Every public write then
 * calls notifyChanged, which broadcasts the change, notifies content observers and reloads the
 * account's contact cache. Server data is mapped by fillContactValues and local data by
 * fillFromContactInfo. Photos are kept as file paths in the row; updateContact and setContactPhoto
 * delete the older file when the photo changes or none is found.
 */
package com.ixderia.secureemail.database.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.DatabaseContract.Tables.ContactColumns;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders.MessageState;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.exchange.PropertySets;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.ExtendedProperty;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.UserPhotoSizeType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so each call fetches the application context itself and
 * works directly on the provider; calls share state only through the contact table and the
 * per-account cache.
 */
public class ContactStore {


    // Items that exist only locally are removed; all others are marked DELETED and returned.
    public static ArrayList<String> markItemsDeleted(Account account, String... itemIds)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();
        final ArrayList<String> deleted = new ArrayList<>();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Reads the state of every contact row of this account in one query, so each id can be
        // checked without a query per item.
        HashMap<String, MessageState> states = loadItemStates(context, account);

        for (String syncId : itemIds) {
            // An id with no stored row gives null and takes the update path, so it is still
            // returned in the list although the update matches no row.
            MessageState state = states.get(syncId);
            ContentProviderOperation.Builder builder;
            // A LOCAL row is deleted outright; every other row stays in the table with the DELETED
            // state, and only those ids go into the returned list.
            if (state != null && state == MessageState.LOCAL) {
                builder = ContentProviderOperation.newDelete(SecureEmailContentProvider.contactUri);
            } else {
                builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
                builder.withValue(ContactColumns.state.name(), MessageState.DELETED.ordinal());
                deleted.add(syncId);
            }
            // Both delete and update are limited to this account, so the same item id stored under
            // another account is untouched.
            builder.withSelection(
                    ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                    new String[]{syncId, String.valueOf(account.getId())});
            ops.add(builder.build());
        }

        // All operations go in one batch; if it throws, notifyChanged is not reached and no list
        // is returned.
        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
        return deleted;
    }


    /**
     * Finds the configured account that owns a stored contact: the first row with this item id
     * gives a user id, which is matched against the accounts from Preferences. Returns null for a
     * null or empty id, no cursor, no row, or a user id with no matching account. The query is not
     * limited to one account, so if the same id is stored for two accounts, the row the cursor
     * returns first decides.
     */
    public static Account getAccountForItem(String itemId) {
        Account account = null;
        if (!StringUtils.isNullOrEmpty(itemId)) {
            Context context = SecureEmailApplication.getInstance();
            Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                    new String[]{ContactColumns.userId.name()},
                    ContactColumns.itemId.name() + " = ?",
                    new String[]{itemId}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long userId = cursor.getLong(cursor.getColumnIndex(ContactColumns.userId.name()));
                    for (Account acc : Preferences.getPreferences(context).getAccounts()) {
                        if (acc.getId() == userId) {
                            account = acc;
                            break;
                        }
                    }
                }
                cursor.close();
            }
        }
        return account;
    }


    /**
     * Builds a JwsContactInfo from the first row with this item id, in any account; returns null
     * when no row matches or the query gives no cursor.
     */
    public static JwsContactInfo getContactInfo(String itemId) {
        JwsContactInfo info = null;
        Context context = SecureEmailApplication.getInstance();
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                null,
                ContactColumns.itemId.name() + " = ?",
                new String[]{itemId}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                info = JwsContactUtil.buildFromDBCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }


    /**
     * Returns the photoPath of the first row with this item id, or null when there is none; the
     * value is the URI string stored by the write methods.
     */
    public static String getPhotoPath(String itemId) {
        String photoPath = null;
        Context context = SecureEmailApplication.getInstance();
        String[] projection = new String[]{ContactColumns.photoPath.name()};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                projection,
                ContactColumns.itemId.name() + " = ?",
                new String[]{itemId}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                photoPath = cursor.getString(cursor.getColumnIndex(ContactColumns.photoPath.name()));
            }
            cursor.close();
        }
        return photoPath;
    }


    /**
     * Removes the rows outright whatever their state, unlike markItemsDeleted, and does not touch
     * photo files. An empty list still applies an empty batch and calls notifyChanged.
     */
    public static void deleteItems(Account account, ArrayList<String> itemIds)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (String itemId : itemIds) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SecureEmailContentProvider.contactUri);
            builder.withSelection(
                    ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                    new String[]{itemId, String.valueOf(account.getId())});
            ops.add(builder.build());
        }

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Inserts a new row for a locally built contact with version 1 and the caller's state; the
     * sync id comes from getSyncId() and photoPath is copied as given. isUserPhoto is not written
     * here.
     */
    public static void insertContact(Account account, JwsContactInfo item, MessageState state)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SecureEmailContentProvider.contactUri);
        builder.withValue(ContactColumns.itemId.name(), item.getSyncId());
        builder.withValue(ContactColumns.userId.name(), account.getId());
        builder.withValue(ContactColumns.version.name(), 1);
        builder.withValue(ContactColumns.state.name(), state.ordinal());
        fillFromContactInfo(builder, item);
        builder.withValue(ContactColumns.photoPath.name(), item.photoUri);
        ops.add(builder.build());

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Rewrites every contact column from item, so a field left empty in item clears the stored
     * value; oldItem is used only to compare the photo.
     */
    public static void updateContact(Account account, JwsContactInfo oldItem, JwsContactInfo item, MessageState state)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
        builder.withSelection(
                ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                new String[]{String.valueOf(item.syncId), String.valueOf(account.getId())});
        // Version 2 is written on each update path in this class, while inserts write 1.
        builder.withValue(ContactColumns.version.name(), 2);
        // Items that exist only locally keep their LOCAL state
        if (MessageState.LOCAL.ordinal() != getItemState(context, account, item.syncId)) {
            // getItemState returns -1 for a missing row, which is not LOCAL, so the state is set,
            // but the update then matches no row.
            builder.withValue(ContactColumns.state.name(), state.ordinal());
        }
        fillFromContactInfo(builder, item);
        // Example: an old photoUri P and a new null differ, so the file of P is deleted and
        // photoPath is set to null; when both are equal, photoPath is not written and keeps its
        // stored value.
        if (!StringUtils.areEqual(oldItem.photoUri, item.photoUri)) {
            if (!StringUtils.isNullOrEmpty(oldItem.photoUri)) {
                // Uri.parse(...).getPath() turns the stored file URI into a plain path for File.
                File oldPhotoFile = new File(Uri.parse(oldItem.photoUri).getPath());
                FileUtil.deleteRecursively(oldPhotoFile);
            }
            builder.withValue(ContactColumns.photoPath.name(), item.photoUri);
        }
        ops.add(builder.build());

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Replaces only photoPath, plus version and, unless the row is LOCAL, state; other columns
     * keep their values. The previous photo file is not deleted here, unlike updateContact.
     */
    public static void updateContactPhoto(Account account, JwsContactInfo item, String photoUri,
                                          MessageState state) throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
        builder.withSelection(
                ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                new String[]{String.valueOf(item.syncId), String.valueOf(account.getId())});
        builder.withValue(ContactColumns.version.name(), 2);
        if (MessageState.LOCAL.ordinal() != getItemState(context, account, item.syncId)) {
            builder.withValue(ContactColumns.state.name(), state.ordinal());
        }
        builder.withValue(ContactColumns.photoPath.name(), photoUri);
        ops.add(builder.build());

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Applies an Exchange Contact to an existing row: the row is found by the itemId the caller
     * passes and then given the id the server holds for the contact, so afterwards it is addressed
     * by the server id. Unlike the local edits, the state is written whatever the current state
     * is, LOCAL included.
     */
    public static void updateExchangeContact(Service ews, Account account, String itemId,
                                             Contact item, MessageState state)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
        builder.withSelection(
                ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                new String[]{itemId, String.valueOf(account.getId())});
        builder.withValue(ContactColumns.version.name(), 2);
        builder.withValue(ContactColumns.state.name(), state.ordinal());
        // itemId is both in the selection and in the values: the old id finds the row, the new one
        // replaces it.
        builder.withValue(ContactColumns.itemId.name(), item.getItemId().getId());
        // Fetches the photo over the network while building the operation; setContactPhoto decides
        // photoPath and isUserPhoto and may delete a stored file.
        setContactPhoto(ews, builder, item);
        ops.add(builder.build());

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Imports server contacts as new SAVED rows. items may hold any Item type; only Contact
     * instances are fetched in full and inserted, others are skipped but still counted for
     * progress.
     */
    public static void syncContacts(Account account, List<Item> items, Service ews,
                                    UpdateListener updateListener)
            throws RemoteException, OperationApplicationException, ServiceException {
        final Context context = SecureEmailApplication.getInstance();

        int opsCounter = 0;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (updateListener != null) {
                // Progress is reported before item i is handled, so for 3 items the listener sees
                // (0,3), (1,3), (2,3) and never (3,3).
                updateListener.onUpdate(i, items.size());
            }
            if (items.get(i) instanceof Contact) {
                queueInsertFromItem(account, ops, ews, items.get(i));
                opsCounter++;
            }
            // Apply the inserts in batches of 20
            if (opsCounter == 20) {
                context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
                notifyChanged(context, account);

                // Clearing the list and counter is needed after applying, otherwise the same
                // inserts would go again with the next batch. Example: 45 Contacts give batches of
                // 20, 20 and 5; the counter counts only Contacts, so non-Contact items bring no
                // batch closer.
                ops.clear();
                opsCounter = 0;
            }
        }
        // The remainder is applied after the loop; with an exact multiple of 20, or no Contacts at
        // all, this is an empty batch, and notifyChanged still runs.
        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }


    /**
     * Returns every row of this account whose state column equals the state's ordinal, each built
     * through JwsContactUtil; the list is empty, not null, when nothing matches or there is no
     * cursor.
     */
    public static ArrayList<JwsContactInfo> getContactsWithState(Account account, MessageState state) {
        Context context = SecureEmailApplication.getInstance();

        ArrayList<JwsContactInfo> contacts = new ArrayList<>();
        final String selection = ContactColumns.userId.name() + " = ? AND " + ContactColumns.state.name() + " = ?";
        final String selectionArgs[] = new String[]{String.valueOf(account.getId()), String.valueOf(state.ordinal())};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(JwsContactUtil.buildFromDBCursor(cursor));
            }
            cursor.close();
        }
        return contacts;
    }


    /**
     * Called after each write so that listeners see it: a local broadcast of
     * SECUREEMAIL_ITEMS_CHANGED, a content change on the contact URI, a reload of this account's
     * MailboxDataCache contacts and the account's own notification.
     */
    protected static void notifyChanged(Context context, Account account) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name()));

        context.getContentResolver().notifyChange(SecureEmailContentProvider.contactUri, null);

        MailboxDataCache cache = MailboxDataCache.getInstance(account);
        cache.reloadContacts();

        account.notifyContactsChanged(context);
    }


    /**
     * Returns the stored state ordinal of one row of this account, or -1 when there is no row or
     * cursor. Callers compare the result with MessageState.LOCAL.ordinal(), so -1 counts as not
     * LOCAL.
     */
    private static int getItemState(Context context, Account account, String syncId) {
        int state = -1;
        String[] projection = new String[]{ContactColumns.state.name()};
        final String selection = ContactColumns.itemId.name() + " = ? AND " +
                ContactColumns.userId.name() + " = ? ";
        final String selectionArgs[] = new String[]{syncId, String.valueOf(account.getId())};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex(ContactColumns.state.name()));
            }
            cursor.close();
        }
        return state;
    }


    /**
     * Sets only the state column through a single update instead of a batch and returns the number
     * of rows changed: 0 when the id is not stored for this account, and notifyChanged still runs
     * in that case.
     */
    public static int updateItemState(Account account, String syncId, MessageState state)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();
        int updated;
        ContentValues cv = new ContentValues();
        cv.put(ContactColumns.state.name(), state.ordinal());
        final String selection = ContactColumns.itemId.name() + " = ? AND " +
                ContactColumns.userId.name() + " = ? ";
        final String selectionArgs[] = new String[]{syncId, String.valueOf(account.getId())};
        updated = context.getContentResolver().update(SecureEmailContentProvider.contactUri,
                cv, selection, selectionArgs);
        notifyChanged(context, account);
        return updated;
    }


    /**
     * Maps each stored item id of this account to its MessageState, looked up by the stored
     * ordinal.
     */
    private static HashMap<String, MessageState> loadItemStates(Context context, Account account) {
        String[] projection = new String[]{ContactColumns.itemId.name(), ContactColumns.state.name()};
        final String selection = ContactColumns.userId.name() + " = ? ";
        final String selectionArgs[] = new String[]{String.valueOf(account.getId())};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                projection, selection, selectionArgs, null);
        HashMap<String, MessageState> itemStates = new HashMap<>();
        if (cursor != null) {
            int syncIdColumnPos = cursor.getColumnIndex(ContactColumns.itemId.name());
            int stateColumnPos = cursor.getColumnIndex(ContactColumns.state.name());
            while (cursor.moveToNext()) {
                // A state value outside the enum range makes values()[...] throw; the exception is
                // logged and only that row is left out. If an item id occurs twice, the later row
                // overwrites the earlier one in the map.
                try {
                    itemStates.put(cursor.getString(syncIdColumnPos),
                            MessageState.values()[cursor.getInt(stateColumnPos)]);
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }

            }
            cursor.close();
        }
        return itemStates;
    }


    /**
     * Fetches the full contact from the server by the item's id and queues, without applying, an
     * insert with version 1 and state SAVED keyed by the fetched contact's id. Callers apply the
     * list and call notifyChanged.
     */
    protected static void queueInsertFromItem(Account account,
                                              ArrayList<ContentProviderOperation> ops, Service ews, Item item)
            throws ServiceException, RemoteException, OperationApplicationException {
        Contact contact = ExchangeController.fetchContact(ews, item.getItemId());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SecureEmailContentProvider.contactUri);
        builder.withValue(ContactColumns.itemId.name(), contact.getItemId().getId());
        builder.withValue(ContactColumns.userId.name(), account.getId());
        builder.withValue(ContactColumns.version.name(), 1);
        builder.withValue(ContactColumns.state.name(), MessageState.SAVED.ordinal());
        fillContactValues(ews, builder, contact);
        ops.add(builder.build());
    }


    /**
     * Queues an update of the stored row that has the fetched contact's id, setting version 2,
     * state SAVED and all server fields. The contact is fetched through a service made from
     * account, while ews is passed on for the photo lookup.
     */
    protected static void queueUpdateFromItem(ArrayList<ContentProviderOperation> ops,
                                              Account account, Service ews, Item item) throws ServiceException {
        Contact contact = ExchangeController.fetchContact(account.makeExchangeService(), item.getItemId());

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
        builder.withSelection(
                ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                new String[]{contact.getItemId().getId(), String.valueOf(account.getId())});
        builder.withValue(ContactColumns.version.name(), 2);
        builder.withValue(ContactColumns.state.name(), MessageState.SAVED.ordinal());
        fillContactValues(ews, builder, contact);
        ops.add(builder.build());
    }


    /**
     * Copies server fields into the operation; a getter that returns null writes null, so an
     * update clears that column.
     */
    private static void fillContactValues(Service exchangeService,
                                          ContentProviderOperation.Builder builder, Contact contact) {
        builder.withValue(ContactColumns.givenName.name(), contact.getGivenName());
        builder.withValue(ContactColumns.surname.name(), contact.getSurname());
        builder.withValue(ContactColumns.nickname.name(), contact.getNickname());
        // Addresses are stored lower-case; for a null or empty address both address and type
        // become null, so no type is stored without its address.
        builder.withValue(ContactColumns.email1Address.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail1Address()) ?
                        contact.getEmail1Address().toLowerCase() : null);
        builder.withValue(ContactColumns.email1Type.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail1Address()) ?
                        contact.getEmail1Type() : null);
        builder.withValue(ContactColumns.email2Address.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail2Address()) ?
                        contact.getEmail2Address().toLowerCase() : null);
        builder.withValue(ContactColumns.email2Type.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail2Address()) ?
                        contact.getEmail2Type() : null);
        builder.withValue(ContactColumns.email3Address.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail3Address()) ?
                        contact.getEmail3Address().toLowerCase() : null);
        builder.withValue(ContactColumns.email3Type.name(),
                !StringUtils.isNullOrEmpty(contact.getEmail3Address()) ?
                        contact.getEmail3Type() : null);
        builder.withValue(ContactColumns.notes.name(), contact.getBodyPlainText());
        builder.withValue(ContactColumns.title.name(), contact.getTitle());

        builder.withValue(ContactColumns.businessAddress.name(), contact.getBusinessAddress());
        builder.withValue(ContactColumns.businessAddressCity.name(), contact.getBusinessAddressCity());
        builder.withValue(ContactColumns.businessAddressCountry.name(), contact.getBusinessAddressCountry());
        builder.withValue(ContactColumns.businessAddressPostalCode.name(), contact.getBusinessAddressPostalCode());
        builder.withValue(ContactColumns.businessAddressState.name(), contact.getBusinessAddressState());
        builder.withValue(ContactColumns.businessAddressStreet.name(), contact.getBusinessAddressStreet());

        builder.withValue(ContactColumns.homeAddress.name(), contact.getHomeAddress());
        builder.withValue(ContactColumns.homeAddressCity.name(), contact.getHomeAddressCity());
        builder.withValue(ContactColumns.homeAddressCountry.name(), contact.getHomeAddressCountry());
        builder.withValue(ContactColumns.homeAddressPostalCode.name(), contact.getHomeAddressPostalCode());
        builder.withValue(ContactColumns.homeAddressState.name(), contact.getHomeAddressState());
        builder.withValue(ContactColumns.homeAddressStreet.name(), contact.getHomeAddressStreet());

        builder.withValue(ContactColumns.otherAddress.name(), contact.getOtherAddress());
        builder.withValue(ContactColumns.otherAddressCity.name(), contact.getOtherAddressCity());
        builder.withValue(ContactColumns.otherAddressCountry.name(), contact.getOtherAddressCountry());
        builder.withValue(ContactColumns.otherAddressPostalCode.name(), contact.getOtherAddressPostalCode());
        builder.withValue(ContactColumns.otherAddressState.name(), contact.getOtherAddressState());
        builder.withValue(ContactColumns.otherAddressStreet.name(), contact.getOtherAddressStreet());

        builder.withValue(ContactColumns.department.name(), contact.getDepartment());
        builder.withValue(ContactColumns.officeLocation.name(), contact.getOfficeLocation());
        builder.withValue(ContactColumns.companyName.name(), contact.getCompanyName());

        builder.withValue(ContactColumns.IMAddress.name(), contact.getInstantMessengerAddress1());

        builder.withValue(ContactColumns.IMAddress2.name(), contact.getInstantMessengerAddress2());

        builder.withValue(ContactColumns.IMAddress3.name(), contact.getInstantMessengerAddress3());

        builder.withValue(ContactColumns.middleName.name(), contact.getMiddleName());
        builder.withValue(ContactColumns.spouseName.name(), contact.getSpouseName());
        // Dates are stored as day.month.year text in the US locale, e.g. 5 March 1980 becomes
        // 05.03.1980; a missing date stores null. The formatter is created per call.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        builder.withValue(ContactColumns.weddingAnniversary.name(),
                contact.getWeddingAnniversary() != null ? sdf.format(contact.getWeddingAnniversary()) : null);
        builder.withValue(ContactColumns.birthday.name(),
                contact.getBirthday() != null ? sdf.format(contact.getBirthday()) : null);
        builder.withValue(ContactColumns.profession.name(), contact.getProfession());
        builder.withValue(ContactColumns.assistantName.name(), contact.getAssistantName());

        builder.withValue(ContactColumns.assistantPhone.name(), contact.getAssistantPhone());

        builder.withValue(ContactColumns.manager.name(), contact.getManager());

        builder.withValue(ContactColumns.businessPhone.name(), contact.getBusinessPhone());
        builder.withValue(ContactColumns.businessPhone2.name(), contact.getBusinessPhone2());
        builder.withValue(ContactColumns.businessFax.name(), contact.getBusinessFax());

        builder.withValue(ContactColumns.homePhone.name(), contact.getHomePhone());
        builder.withValue(ContactColumns.homePhone2.name(), contact.getHomePhone2());
        builder.withValue(ContactColumns.homeFax.name(), contact.getHomeFax());

        builder.withValue(ContactColumns.callbackPhone.name(), contact.getCallbackPhone());

        builder.withValue(ContactColumns.carPhone.name(), contact.getCarPhone());
        builder.withValue(ContactColumns.companyPhone.name(), contact.getCompanyPhone());
        builder.withValue(ContactColumns.mobilePhone.name(), contact.getMobilePhone());
        builder.withValue(ContactColumns.otherPhone.name(), contact.getOtherPhone());
        builder.withValue(ContactColumns.otherFax.name(), contact.getOtherFax());

        // Favorite is 1 only when the extended property exists and its value equals true ignoring
        // case: TRUE gives 1, while yes or a missing property gives 0.
        ExtendedProperty favoriteProperty = contact.getExtendedProperty(PropertySets.FavoriteProperty.favoriteName);
        boolean isFavorite = favoriteProperty != null ? String.valueOf(true).equalsIgnoreCase(favoriteProperty.getValue()) : false;
        builder.withValue(ContactColumns.favorite.name(), isFavorite ? 1 : 0);

        // The photo is resolved last; this may call the server and delete a stored file.
        setContactPhoto(exchangeService, builder, contact);
    }


    // Uses the contact's own picture if it has one, otherwise the user photo of one of its addresses.
    private static void setContactPhoto(Service exchangeService,
                                        ContentProviderOperation.Builder builder, Contact item) {

        // The contact's own picture is downloaded to a file named by its item id plus .jpg; on
        // success isUserPhoto is 0 and the address lookup is skipped.
        try {
            String photoUri = ExchangeController.downloadContactPhoto(exchangeService, item, item.getItemId().getId() + ".jpg");
            if (!StringUtils.isNullOrEmpty(photoUri)) {
                builder.withValue(ContactColumns.photoPath.name(), photoUri);
                builder.withValue(ContactColumns.isUserPhoto.name(), 0);
                return;
            }
        } catch (ServiceException e) {
            // A ServiceException from the download is printed and treated like a missing picture,
            // so the address photos are tried next.
            e.printStackTrace();
        }

        // The fallback result is written even when it is null, always with isUserPhoto 1.
        String photoUri = resolveContactPhoto(exchangeService, item);
        builder.withValue(ContactColumns.photoPath.name(), photoUri);
        builder.withValue(ContactColumns.isUserPhoto.name(), 1);
        if (StringUtils.isNullOrEmpty(photoUri)) {
            // With no photo found, the file named in the stored row is deleted; the row still
            // holds its old path because the pending operation that writes null has not been
            // applied yet.
            deletePhotoFile(item.getItemId().getId());
        }
    }


    /**
     * Looks up the first row with this item id in any account and deletes the file its photoPath
     * names through FileUtil.deleteUriFile; nothing happens without a row or a path.
     */
    private static void deletePhotoFile(String itemId) {
        Context context = SecureEmailApplication.getInstance();

        String[] projection = new String[]{ContactColumns.photoPath.name()};
        Cursor cursor = context.getContentResolver().query(SecureEmailContentProvider.contactUri,
                projection,
                ContactColumns.itemId.name() + " = ?",
                new String[]{itemId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String photoPath = cursor.getString(cursor.getColumnIndex(ContactColumns.photoPath.name()));
                if (!StringUtils.isNullOrEmpty(photoPath)) {
                    FileUtil.deleteUriFile(photoPath);
                }
            }
            cursor.close();
        }
    }


    /**
     * Copies a locally edited contact into the operation; each group is written whether set or
     * not, so an update clears fields that are empty in item.
     */
    private static void fillFromContactInfo(ContentProviderOperation.Builder builder, JwsContactInfo item) {
        builder.withValue(ContactColumns.givenName.name(), item.givenName);
        builder.withValue(ContactColumns.nickname.name(), item.nickname);
        builder.withValue(ContactColumns.surname.name(), item.surname);

        // An address is stored lower-case and its type as the enum name; when the type is null it
        // is not written, so on an update the stored type stays. An empty address clears both
        // columns.
        if (!StringUtils.isNullOrEmpty(item.email1Address)) {
            builder.withValue(ContactColumns.email1Address.name(), item.email1Address.toLowerCase());
            if (item.email1Type != null) {
                builder.withValue(ContactColumns.email1Type.name(), item.email1Type.name());
            }
        } else {
            builder.withValue(ContactColumns.email1Address.name(), null);
            builder.withValue(ContactColumns.email1Type.name(), null);
        }
        if (!StringUtils.isNullOrEmpty(item.email2Address)) {
            builder.withValue(ContactColumns.email2Address.name(), item.email2Address.toLowerCase());
            if (item.email2Type != null) {
                builder.withValue(ContactColumns.email2Type.name(), item.email2Type.name());
            }
        } else {
            builder.withValue(ContactColumns.email2Address.name(), null);
            builder.withValue(ContactColumns.email2Type.name(), null);
        }
        if (!StringUtils.isNullOrEmpty(item.email3Address)) {
            builder.withValue(ContactColumns.email3Address.name(), item.email3Address.toLowerCase());
            if (item.email3Type != null) {
                builder.withValue(ContactColumns.email3Type.name(), item.email3Type.name());
            }
        } else {
            builder.withValue(ContactColumns.email3Address.name(), null);
            builder.withValue(ContactColumns.email3Type.name(), null);
        }
        builder.withValue(ContactColumns.notes.name(), item.notes);
        builder.withValue(ContactColumns.title.name(), item.title);

        // A missing address object clears all six columns of that group; the home and other groups
        // below follow the same rule.
        if (item.businessAddress != null) {
            builder.withValue(ContactColumns.businessAddress.name(), item.businessAddress.address);
            builder.withValue(ContactColumns.businessAddressCity.name(), item.businessAddress.addressCity);
            builder.withValue(ContactColumns.businessAddressCountry.name(), item.businessAddress.addressCountry);
            builder.withValue(ContactColumns.businessAddressPostalCode.name(), item.businessAddress.addressPostalCode);
            builder.withValue(ContactColumns.businessAddressState.name(), item.businessAddress.addressState);
            builder.withValue(ContactColumns.businessAddressStreet.name(), item.businessAddress.addressStreet);
        } else {
            builder.withValue(ContactColumns.businessAddress.name(), null);
            builder.withValue(ContactColumns.businessAddressCity.name(), null);
            builder.withValue(ContactColumns.businessAddressCountry.name(), null);
            builder.withValue(ContactColumns.businessAddressPostalCode.name(), null);
            builder.withValue(ContactColumns.businessAddressState.name(), null);
            builder.withValue(ContactColumns.businessAddressStreet.name(), null);
        }

        if (item.homeAddress != null) {
            builder.withValue(ContactColumns.homeAddress.name(), item.homeAddress.address);
            builder.withValue(ContactColumns.homeAddressCity.name(), item.homeAddress.addressCity);
            builder.withValue(ContactColumns.homeAddressCountry.name(), item.homeAddress.addressCountry);
            builder.withValue(ContactColumns.homeAddressPostalCode.name(), item.homeAddress.addressPostalCode);
            builder.withValue(ContactColumns.homeAddressState.name(), item.homeAddress.addressState);
            builder.withValue(ContactColumns.homeAddressStreet.name(), item.homeAddress.addressStreet);
        } else {
            builder.withValue(ContactColumns.homeAddress.name(), null);
            builder.withValue(ContactColumns.homeAddressCity.name(), null);
            builder.withValue(ContactColumns.homeAddressCountry.name(), null);
            builder.withValue(ContactColumns.homeAddressPostalCode.name(), null);
            builder.withValue(ContactColumns.homeAddressState.name(), null);
            builder.withValue(ContactColumns.homeAddressStreet.name(), null);
        }

        if (item.otherAddress != null) {
            builder.withValue(ContactColumns.otherAddress.name(), item.otherAddress.address);
            builder.withValue(ContactColumns.otherAddressCity.name(), item.otherAddress.addressCity);
            builder.withValue(ContactColumns.otherAddressCountry.name(), item.otherAddress.addressCountry);
            builder.withValue(ContactColumns.otherAddressPostalCode.name(), item.otherAddress.addressPostalCode);
            builder.withValue(ContactColumns.otherAddressState.name(), item.otherAddress.addressState);
            builder.withValue(ContactColumns.otherAddressStreet.name(), item.otherAddress.addressStreet);
        } else {
            builder.withValue(ContactColumns.otherAddress.name(), null);
            builder.withValue(ContactColumns.otherAddressCity.name(), null);
            builder.withValue(ContactColumns.otherAddressCountry.name(), null);
            builder.withValue(ContactColumns.otherAddressPostalCode.name(), null);
            builder.withValue(ContactColumns.otherAddressState.name(), null);
            builder.withValue(ContactColumns.otherAddressStreet.name(), null);
        }

        builder.withValue(ContactColumns.department.name(), item.department);
        builder.withValue(ContactColumns.officeLocation.name(), item.officeLocation);
        builder.withValue(ContactColumns.companyName.name(), item.companyName);
        builder.withValue(ContactColumns.IMAddress.name(), item.IMAddress);
        builder.withValue(ContactColumns.IMAddress2.name(), item.IMAddress2);
        builder.withValue(ContactColumns.IMAddress3.name(), item.IMAddress3);
        builder.withValue(ContactColumns.middleName.name(), item.middleName);
        builder.withValue(ContactColumns.spouseName.name(), item.spouseName);
        // Dates are copied as the strings the item holds, with no formatting, unlike
        // fillContactValues.
        builder.withValue(ContactColumns.weddingAnniversary.name(), item.weddingAnniversary);
        builder.withValue(ContactColumns.birthday.name(), item.birthday);
        builder.withValue(ContactColumns.profession.name(), item.profession);

        builder.withValue(ContactColumns.assistantName.name(), item.assistantName);
        builder.withValue(ContactColumns.assistantPhone.name(), item.assistantPhone);
        builder.withValue(ContactColumns.manager.name(), item.manager);
        builder.withValue(ContactColumns.favorite.name(), item.isFavorite ? 1 : 0);

        // Each phone type is mapped to its column by name; a type with no case leaves dbFieldName
        // null and is not written.
        for (JwsContactInfo.PhoneTypes type : JwsContactInfo.PhoneTypes.values()) {
            String dbFieldName = null;
            switch (type) {
                case businessPhone:
                    dbFieldName = ContactColumns.businessPhone.name();
                    break;
                case businessPhone2:
                    dbFieldName = ContactColumns.businessPhone2.name();
                    break;
                case homePhone:
                    dbFieldName = ContactColumns.homePhone.name();
                    break;
                case homePhone2:
                    dbFieldName = ContactColumns.homePhone2.name();
                    break;
                case mobilePhone:
                    dbFieldName = ContactColumns.mobilePhone.name();
                    break;
                case businessFax:
                    dbFieldName = ContactColumns.businessFax.name();
                    break;
                case homeFax:
                    dbFieldName = ContactColumns.homeFax.name();
                    break;
                case callbackPhone:
                    dbFieldName = ContactColumns.callbackPhone.name();
                    break;
                case carPhone:
                    dbFieldName = ContactColumns.carPhone.name();
                    break;
                case companyPhone:
                    dbFieldName = ContactColumns.companyPhone.name();
                    break;
                case otherPhone:
                    dbFieldName = ContactColumns.otherPhone.name();
                    break;
                case otherFax:
                    dbFieldName = ContactColumns.otherFax.name();
                    break;
            }
            if (dbFieldName != null) {
                builder.withValue(dbFieldName, item.phones.get(type));
            }
        }
    }


    // Tries the user photo of each e-mail address in turn until one is found.
    private static String resolveContactPhoto(Service exchageService, Contact contact) {
        // Every attempt uses the 96x96 size and the same file name as the contact's own picture. A
        // later address is tried only while no URI has been found, and null is returned when all
        // three addresses are empty or give nothing.
        String photoUri = null;
        String fileName = contact.getItemId().getId() + ".jpg";

        if (!StringUtils.isNullOrEmpty(contact.getEmail1Address())) {
            photoUri = ExchangeController.fetchUserPhoto(exchageService,
                    contact.getEmail1Address(), fileName, UserPhotoSizeType.HR96x96);
        }
        if (StringUtils.isNullOrEmpty(photoUri) && !StringUtils.isNullOrEmpty(contact.getEmail2Address())) {
            photoUri = ExchangeController.fetchUserPhoto(exchageService,
                    contact.getEmail2Address(), fileName, UserPhotoSizeType.HR96x96);
        }
        if (StringUtils.isNullOrEmpty(photoUri) && !StringUtils.isNullOrEmpty(contact.getEmail3Address())) {
            photoUri = ExchangeController.fetchUserPhoto(exchageService,
                    contact.getEmail3Address(), fileName, UserPhotoSizeType.HR96x96);
        }
        return photoUri;
    }


    /**
     * Changes only the favorite flag, with version 2 and, unless the row is LOCAL, the given
     * state; other columns keep their values.
     */
    public static void updateFavorite(Account account, JwsContactInfo contactInfo, boolean value, MessageState state)
            throws RemoteException, OperationApplicationException {
        final Context context = SecureEmailApplication.getInstance();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SecureEmailContentProvider.contactUri);
        builder.withSelection(
                ContactColumns.itemId.name() + " = ? AND " + ContactColumns.userId.name() + " = ? ",
                new String[]{String.valueOf(contactInfo.syncId), String.valueOf(account.getId())});
        builder.withValue(ContactColumns.version.name(), 2);
        if (MessageState.LOCAL.ordinal() != getItemState(context, account, contactInfo.syncId)) {
            builder.withValue(ContactColumns.state.name(), state.ordinal());
        }
        builder.withValue(ContactColumns.favorite.name(), value ? 1 : 0);
        ops.add(builder.build());

        context.getContentResolver().applyBatch("com.ixderia.secureemail", ops);
        notifyChanged(context, account);
    }
}
