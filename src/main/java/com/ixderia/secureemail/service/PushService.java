/*
 * Keeps one long-lived Exchange streaming-notification reader per account and turns each new-mail
 * notification into a folder sync request. A start request rebuilds a fixed thread pool when the
 * account count has changed, then restarts any account whose reader is missing or finished. A
 * restart intent replaces only one account's reader. Readers are tracked in a map keyed by account
 * UUID, which the start path, the watchdog and the kill path all modify. A watchdog on the main
 * looper runs every minute, replacing readers silent too long and rebuilding the pool when a
 * reader stays unstarted.
 */
package com.ixderia.secureemail.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixderia.secureemail.account.AccountVerifier;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.ConnectionStatus;
import com.independentsoft.exchange.Event;
import com.independentsoft.exchange.EventType;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.NewMailEvent;
import com.independentsoft.exchange.Notification;
import com.independentsoft.exchange.ResponseClass;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.StreamingEventsResponse;
import com.independentsoft.exchange.StreamingSubscription;
import com.independentsoft.exchange.Subscription;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushService extends BaseService {

    private static final String ACTION_START = "com.ixderia.secureemail.service.PushService.action.START";
    private static final String ACTION_RESTART_FOR_ACCOUNT = "com.ixderia.secureemail.service.PushService.action.RESTART_FOR_ACCOUNT";
    /**
     * Every fifth pass of the read loop writes an alive message, and the counter then returns to
     * zero.
     */
    private static final int PING_PERIOD = 5;
    /**
     * One minute between watchdog runs, half the two-minute silence limit, so a silent reader is
     * replaced between two and three minutes after its last response.
     */
    private static final long WATCHDOG_CHECK_PERIOD = 60 * 1000L;
    private static final String TAG = "PushService";
    /**
     * Bound to the main looper, so the watchdog and everything it calls run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile ExecutorService mExecutorService;
    /**
     * Maps each account UUID to that account's current reader; a restart puts the new task here
     * and cancels whatever it displaced.
     */
    private volatile HashMap<String, PushReceiverTask> mPushTasks = new HashMap<>();
    private WatchDog mWatchDog = new WatchDog();
    /**
     * False while the pool is being replaced or after a kill, which makes forceRestartPushThread
     * do nothing.
     */
    private volatile boolean mExecutorReady = false;
    /**
     * Thread count of the current pool; -1 means no pool, which differs from any positive account
     * count and so forces a rebuild on the next start.
     */
    private volatile int mExecutorLength = -1;

    public static void startService(Context context) {

        Intent jobIntent =
            new Intent(context, PushService.class);
        jobIntent.setAction(ACTION_START);

        context.startService(jobIntent);
    }

    public static void restartForAccount(Context context, Account account) {
        Intent jobIntent =
            new Intent(context, PushService.class);
        jobIntent.setAction(ACTION_RESTART_FOR_ACCOUNT);
        jobIntent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());

        context.startService(jobIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Removing first keeps a single watchdog chain even if a callback is already queued.
        mHandler.removeCallbacks(mWatchDog);
        mHandler.postDelayed(mWatchDog, WATCHDOG_CHECK_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system recreates a sticky service, takes the full
        // start path.
        if (intent != null && ACTION_RESTART_FOR_ACCOUNT.equals(intent.getAction()))
            return restartPushForAccount(intent);
        else
            return startPushThreads(startId);
    }

    private int restartPushForAccount(Intent intent) {
        String accountUuid = intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name());
        // An unknown UUID yields a null account, which forceRestartPushThread ignores while the
        // service still stays sticky.
        Account account = Preferences.getPreferences(this).getAccount(accountUuid);

        forceRestartPushThread(account);
        return START_STICKY;
    }

    private int startPushThreads(int startId) {
        Account[] accounts = Preferences.getPreferences(this).getAccounts();

        // With no accounts there is nothing to listen for, so the service stops and asks not to be
        // recreated.
        if (accounts.length == 0) {
            logD(TAG, "PushService not started. Accounts length = 0.");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Example: going from two accounts to three gives 3 != 2, so both readers and the
        // two-thread pool are dropped and a three-thread pool is built; restartDeadPushes then
        // starts all three readers because the map is empty.
        if (accounts.length != mExecutorLength) {
            reInitExecutor(accounts);
        }

        restartDeadPushes(accounts);

        return START_STICKY;
    }

    private void stopAll() {
        for (Map.Entry<String, PushReceiverTask> task : mPushTasks.entrySet()) {
            if (task.getValue() != null)
                task.getValue().cancel("onKill");
        }

        mPushTasks.clear();
    }

    private void reInitExecutor(Account[] accounts) {
        logD(TAG, "ReInit executor. Looks like accounts count changed");

        // Cleared first so no reader is started on the pool being shut down.
        mExecutorReady = false;
        if (mExecutorService != null)
            mExecutorService.shutdownNow();

        stopAll();

        mExecutorLength = accounts.length;
        // One thread per account, so every account's reader can hold a thread at the same time.
        mExecutorService = Executors.newFixedThreadPool(mExecutorLength);
        mExecutorReady = true;
    }

    private void restartDeadPushes(Account[] accounts) {
        AppLogger.writeLocalLog(TAG, "Restarting dead pushes");
        for (Account account : accounts) {
            PushReceiverTask pushReceiver = mPushTasks.get(account.getUuid());
            // Missing readers and readers in state 2 or higher are replaced; readers in state 0 or
            // 1 are left alone.
            if (pushReceiver == null || pushReceiver.getCurrentState() >= 2)
                forceRestartPushThread(account);
        }
    }

    private void forceRestartPushThread(Account account) {
        if (account == null) return;

        if (mExecutorReady) {
            PushReceiverTask task = new PushReceiverTask(account);
            task.start(mExecutorService);
            // The new reader is started and registered before the previous one is cancelled, so
            // the account keeps a map entry while the old reader shuts down.
            PushReceiverTask prevTask = mPushTasks.put(account.getUuid(), task);

            if (prevTask != null) {
                prevTask.cancel("restartPushThread");
            }
        }
    }

    private Subscription buildSubscription(Account account) {
        Subscription s;

        // Primary-only accounts watch just the inbox; others watch every folder the database marks
        // as synchronized, which may be an empty list.
        if (account.isSyncPrimaryFoldersOnly()) {
            s = new StreamingSubscription(StandardFolder.INBOX, EventType.NEW_MAIL);
        } else {
            ArrayList<String> synchronizedMap = QueryHelper.getSynchronizedFolderIds(account);

            ArrayList<FolderId> folderIds = new ArrayList<>();
            for (String item : synchronizedMap) {
                folderIds.add(new FolderId(item));
            }

            ArrayList<EventType> types = new ArrayList<>();
            types.add(EventType.NEW_MAIL);
            s = new StreamingSubscription(folderIds, types);
        }

        return s;
    }

    private boolean syncFolder(String accountUuid, String... folders) {
        boolean result;
        Preferences pref = Preferences.getPreferences(PushService.this);

        Account account = pref.getAccount(accountUuid);

        // False when the account was removed after the reader started, and the reader then cancels
        // itself; otherwise the folder IDs go to SyncItemsService.
        if (account != null) {
            SyncItemsService.startSync(PushService.this, accountUuid, folders);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private void logD(String tag, String msg){
        AppLogger.logDebug(tag, msg);
    }

    /**
     * Reader for one account, run on the shared pool: it subscribes to new-mail events, reads
     * streaming responses and forwards affected folders to syncFolder until cancelled or an error
     * ends the pass.
     */
    class PushReceiverTask extends CancellableLooper {

        private static final String TAG = "PushService#PushThread";
        String mAccountUuid;
        String mUsername;
        /**
         * Set when a stream opens and after each response; the watchdog compares it with the clock
         * to spot a silent reader.
         */
        volatile long mLastEvent = System.currentTimeMillis();
        /**
         * Reset on each init and cleared by the watchdog the first time it finds the reader in
         * state 0; a second such finding triggers a pool rebuild.
         */
        boolean checkFlag = true;
        private int mPingCounter;
        private volatile InputStream mResponseStream;

        PushReceiverTask(Account account) {
            super("Push " + account.getUsername());

            mAccountUuid = account.getUuid();
            mUsername = account.getUsername();
        }

        @Override
        protected void init() {
            checkFlag = true;
            AppLogger.writeLocalLog(TAG, "Push service started for account " + mUsername);
            mPingCounter = 0;
        }

        @Override
        protected void loop() {
            AppLogger.writeLocalLog(TAG, "Recycle " + mUsername);

            try {
                Account account = getAccount();
                // The account may have been deleted since the reader was created; with nothing to
                // subscribe to, the reader cancels itself.
                if(account == null){
                    AppLogger.writeLog(TAG, "WTF!! Account is empty!?");
                    cancel();
                    return;
                }

                Service service = account.makeExchangeService(false);
                // A fresh subscription is built on every pass, so it reflects the folder set at
                // that moment.
                String subscriptionId = service.subscribe(buildSubscription(account)).getSubscriptionId();
                mResponseStream = service.getStreamingEvents(subscriptionId, 30);
                mLastEvent = System.currentTimeMillis();

                while (getCurrentState() == 1) {

                    if (PING_PERIOD == ++mPingCounter) {
                        AppLogger.writeLocalLog(TAG, "Push alive. Account: " + mUsername);
                        mPingCounter = 0;
                    }

                    // The timestamp taken after each parsed response keeps the watchdog from
                    // recycling an active reader.
                    StreamingEventsResponse response = new StreamingEventsResponse(mResponseStream);
                    mLastEvent = System.currentTimeMillis();
                    AppLogger.logDebug(TAG, "New mails: " + response.getNotifications().size()
                        + ". Account: " + mUsername);
                    if (response.getNotifications().size() > 0) {
                        ArrayList<String> folders = getFoldersToSync(response);
                        if (!syncFolder(mAccountUuid, folders.toArray(new String[folders.size()]))){
                            AppLogger.writeLog(TAG, "WTF!! Account is empty!?");
                            cancel();
                        }
                    }

                    // A closed connection or an error response becomes an exception so the catch
                    // block decides whether the reader stops.
                    if (response.getConnectionStatus() == ConnectionStatus.CLOSED) {
                        throw new Exception("Connection closed. Account: " + mUsername);
                    }

                    if (response.getResponseClass() == ResponseClass.ERROR) {
                        throw new Exception("Response error. Account: " + mUsername);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(TAG, "Account " + mUsername, e);
                // Only authorization failures and lost connectivity cancel the reader; other
                // errors leave it uncancelled.
                handleException(e);
            } finally {
                // Read once so the null check and the close act on the same stream, whichever way
                // the pass ended.
                InputStream stream = mResponseStream;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        AppLogger.logException("CloseConnection", "error closing connection", e);
                    }
                }
            }
        }

        private ArrayList<String> getFoldersToSync(StreamingEventsResponse response) {
            ArrayList<String> folders = new ArrayList<>();
            for (Notification notification : response.getNotifications()) {
                for (Event event : notification.getEvents()) {
                    if (event instanceof NewMailEvent) {
                        // Only new-mail events count and duplicates are kept: two new messages in
                        // the inbox give its folder ID twice.
                        folders.add(((NewMailEvent) event).getParentFolderId().getId());
                    }
                }
            }
            return folders;
        }

        public void cancel(String reason) {
            AppLogger.writeLocalLog(TAG, "Stopping push service. Reason: " + reason);
            closeConnection();
            super.cancel();
        }

        private void closeConnection() {
            if (mResponseStream != null) {
                // Closing on a separate thread keeps callers such as the main-thread watchdog or
                // onKill from waiting on network I/O.
                new Thread(() -> {
                    try {
                        mResponseStream.close();
                    } catch (Exception e) {
                        AppLogger.logException("CloseConnection", "error closing connection", e);
                    }
                }).start();
            }
        }

        private void handleException(Exception e) {
            // Matched on message text, so a null or empty message never counts; after cancelling,
            // the account is rechecked by AccountVerifier.
            if (!StringUtils.isNullOrEmpty(e.getMessage()) && (e.getMessage().contains("Unauthorized") || e.getMessage().contains("Access is denied"))) {
                AppLogger.writeLocalLog(TAG, "Turning off push. Unauthorized. Account: " + mUsername);
                cancel();
                AccountVerifier.checkAccount(getAccount());
            }
            // Checked independently of the auth test, so a reader failing auth while offline is
            // cancelled twice.
            if (!NetworkUtils.isOnline()) {
                AppLogger.writeLocalLog(TAG, "Turning off push. No internet connection. Account: " + mUsername);
                cancel();
            }
        }

        private Account getAccount() {
            return Preferences.getPreferences(PushService.this).getAccount(mAccountUuid);
        }
    }

    @Override
    public void onDestroy() {
        onKill();
        super.onDestroy();
    }

    @Override
    public void onKill() {
        AppLogger.writeLocalLog(TAG, "KILLING PUSH SERVICE");
        mHandler.removeCallbacks(mWatchDog);

        mExecutorReady = false;
        // -1 makes the next start build a new pool whatever the account count.
        mExecutorLength = -1;
        if (mExecutorService != null)
            mExecutorService.shutdownNow();
        stopAll();
        stopSelf();
    }

    private class WatchDog implements Runnable {
        private final static String TAG = "PushService#WatchDog";

        /**
         * Two minutes without a response before a running reader is replaced.
         */
        private long WATCHDOG_DELAY = 120000L;

        @Override
        public void run() {
            // Copied because restarts and pool rebuilds change the map during the loop; UUIDs gone
            // meanwhile come back null and are skipped.
            HashSet<String> accountUuids = new HashSet<>(mPushTasks.keySet());

            for (String accountUuid : accountUuids) {
                try {
                    PushReceiverTask task = mPushTasks.get(accountUuid);
                    if (task == null) continue;

                    // State 1 is the state the read loop runs in, so only such readers are checked
                    // for silence.
                    if (task.getCurrentState() == 1) {
                        if (System.currentTimeMillis() - task.mLastEvent > WATCHDOG_DELAY) {
                            logD(TAG, task.mUsername + " will recycle.");
                            Account account = task.getAccount();
                            if(account != null)
                                forceRestartPushThread(account);
                            else
                                task.cancel("Account is null");
                        } else {
                            logD(TAG, task.mUsername + " Ok.");
                        }
                    }else if (task.getCurrentState() == 0) {
                        // A reader in state 0 gets one check of grace; still in state 0 a minute
                        // later, the pool and every reader are rebuilt.
                        if (task.checkFlag) {
                            task.checkFlag = false;
                            logD(TAG, task.mUsername + " is not alive. State = " + task.getCurrentState());
                        } else {
                            logD(TAG, task.mUsername + " executor issue. Perform restart executor");
                            Account[] accounts = Preferences.getPreferences(PushService.this).getAccounts();
                            reInitExecutor(accounts);
                            restartDeadPushes(accounts);
                        }
                    } else {
                        logD(TAG, task.mUsername + " is not alive. State = " + task.getCurrentState());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rescheduled after the loop, with per-task exceptions caught above, so one failing
            // reader doesn't end the watchdog chain.
            mHandler.postDelayed(mWatchDog, WATCHDOG_CHECK_PERIOD);
        }
    }

}
