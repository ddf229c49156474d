/*
 * Downloads full messages whose ids were presynced for one account, as a started service.
 * syncMessages sends the account uuid; onStartCommand resolves the account and passes a
 * SyncAccountMessagesRunnable to execute. The runnable walks the presynced ids, fetches each from
 * Exchange, saves it and updates a progress notification, stopping early if background downloads
 * are turned off for the account. At the end it shows a done or stopped summary and stops the
 * service for its start id.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.exchange.ExchangeController;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;

import java.util.ArrayList;
import java.util.List;

public class DownloadingMessagesService extends SingleThreadedExecutorService {

    private static final String TAG = "DownloadMessageService";

    public static void syncMessages(Context context, String accountUuid) {
        Intent intent = new Intent(context, DownloadingMessagesService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getExtras() == null)
            return START_NOT_STICKY;

        String uuid = intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name());
        Account account = Preferences.getPreferences(this).getAccount(uuid);
        // stopSelf() without an id stops the service even if other start commands are pending.
        if (account == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        setUserIdentifier(account.getEmail());
        execute(new SyncAccountMessagesRunnable(account, startId));

        return START_NOT_STICKY;
    }

    private class SyncAccountMessagesRunnable implements Runnable {

        private Account mAccount;
        /**
         * Uses the application context, so the runnable does not need the service instance for
         * strings.
         */
        private Context mContext = SecureEmailApplication.getInstance();
        private NotificationController mController;
        private Service mService;
        private int mStartId;

        public SyncAccountMessagesRunnable(Account account, int startId) {
            this.mAccount = account;
            // One Exchange service is built per run and reused for every fetch.
            this.mService = account.makeExchangeService();
            this.mController = SecureEmailApplication.getNotificationController(account.getUuid());
            this.mStartId = startId;
        }

        @Override
        public void run() {
            // With nothing presynced, the service stops without touching the notification.
            List<String> itemIds = MailSyncDb.getPresyncedItemIds(mAccount);
            if (itemIds.size() == 0) {
                stopSelf(mStartId);
                return;
            }

            boolean breaked = false;
            String message = mContext.getString(R.string.message_downloading);
            mController.showProgress(message, 0, 0);

            int count = 0;
            for (String id : itemIds) {
                // Checked before each item, so turning the setting off stops the run mid-list and
                // selects the stopped summary.
                if (!mAccount.shouldDownloadEmailsInBg()) {
                    breaked = true;
                    break;
                }
                // count increases before the skip checks, so skipped items still advance progress:
                // with 3 ids where the second is skipped, it shows 1/3, 2/3, 3/3.
                count++;

                try {
                    mController.showProgress(message + " " + count + "/" + itemIds.size(), count, itemIds.size());
                    // The unsynced flag is checked before and after the fetch because it can
                    // change during the network call; either hit skips saving.
                    if (MailSyncDb.isUnsynced(mAccount, id))
                        continue;
                    Message m = ExchangeController.fetchMessage(mService, id);
                    if (m == null || MailSyncDb.isUnsynced(mAccount, id))
                        continue;
                    MailSyncDb.saveMessage(mAccount, m);
                } catch (ServiceException e) {
                    AppLogger.logError(e);

                    // The item no longer exists on the server, so drop the local copy
                    if (e.getMessage() != null && e.getMessage().contains("The specified object was not found in the store")) {
                        try {
                            List<ItemId> remoteItems = new ArrayList<>();
                            remoteItems.add(new ItemId(id));
                            QueryHelper.deleteItems(mAccount, remoteItems, false, null);
                        } catch (Exception ex) {
                            AppLogger.logError(ex);
                        }
                    }

                    continue;
                }
            }

            mController.showUnreadSummary(mContext.getString(breaked == true ? R.string.message_downloading_stopped : R.string.message_downloading_done));
            stopSelf(mStartId);
        }
    }
}
