/*
 * Sets the categories of one mail message, both in the local store and on the server.
 * updateCategory packs the account UUID, the message id and the categories as an Object array into
 * an Intent. onStartCommand resolves the account and hands a MarkMessageRunnable to execute. When
 * the device is online, the runnable writes the category names to MailSyncDb, updates the
 * message's categories on the server, then saves the copy of the message that the server returns.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.NetworkUtils;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.Property;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;

import java.util.ArrayList;
import java.util.List;

public class UpdateMessageCategoryService extends SingleThreadedExecutorService{

    public static void updateCategory(Context context, String messageId, String accountUuid, ArrayList<JwsCategory> newCategories) {
        Intent intent = new Intent(context, UpdateMessageCategoryService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.MESSAGE_ID.name(), messageId);
        // toArray gives an Object[], which is Serializable, so onStartCommand reads it back with
        // getSerializable and the runnable casts each element to JwsCategory.
        intent.putExtra(ExtraKey.CATEGORIES.name(), newCategories.toArray());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String accUuid = intent.getExtras().getString(ExtraKey.ACCOUNT_UUID.name());
            Preferences prefs = Preferences.getPreferences(getApplicationContext());
            String messageId = intent.getExtras().getString(ExtraKey.MESSAGE_ID.name());
            Object[] categories = (Object[]) intent.getExtras().getSerializable(ExtraKey.CATEGORIES.name());
            Account account = prefs.getAccount(accUuid);

            if (account != null) {
                setUserIdentifier(account.getEmail());
                execute(new MarkMessageRunnable(account, messageId, categories, startId));
            }
        }

        return START_NOT_STICKY;
    }

    private class MarkMessageRunnable implements Runnable {
        private Service mExchangeService;
        private Account mAccount;
        private String mMessageId;
        private Object[] mCategories;
        private int startId;

        public MarkMessageRunnable(Account account, String messageId, Object[] categories, int startId) {
            mAccount = account;
            mMessageId = messageId;
            mCategories = categories;
            this.startId = startId;
            // The service object is built here, when onStartCommand creates the runnable, not when
            // the runnable runs.
            mExchangeService = mAccount.makeExchangeService();
        }

        @Override
        public void run() {
            // When offline, the whole update is skipped, including the local write, but this start
            // is still stopped.
            if (NetworkUtils.isOnline()) {
                try {
                    // Sets the request server version before the runnable makes any call on the
                    // service.
                    mExchangeService.setRequestServerVersion(RequestServerVersion.EXCHANGE_2010_SP1);
                    List<String> categories = new ArrayList<>();
                    for (Object jwsCategory : mCategories) {
                        categories.add(((JwsCategory) jwsCategory).name);
                    }

                    // an empty category list is sent as a single empty name
                    if (categories.isEmpty()) {
                        categories.add("");
                    }

                    // The local store is written before any server call, so if the fetch or update
                    // then fails, the new local categories remain and handleError is called.
                    MailSyncDb.setCategories(mAccount, mMessageId, categories);

                    Message message = ExchangeController.fetchMessage(mExchangeService, mMessageId);

                    Property prop = new Property(MessagePropertyPath.CATEGORIES, categories);
                    // updateItem returns the item's id after the update; the message is read again
                    // by that returned id and saved, so the stored copy matches the server after
                    // the change.
                    ItemId newMessageId = mExchangeService.updateItem(message.getItemId(), prop);

                    // save updated message in database
                    Message updatedMessage = mExchangeService.getMessage(newMessageId);
                    MailSyncDb.saveMessage(mAccount, updatedMessage);
                } catch (Exception err) {
                    // Passes false as the last handleError argument, the same value
                    // SyncItemsService passes for starts that did not come from an Activity.
                    handleError(err, mAccount, false);
                }
            }
            // Runs whether the update succeeded, failed or was skipped while offline.
            stopSelf(startId);
        }
    }
}
