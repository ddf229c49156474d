/*
 * Syncs mail items for one account in the background and then cleans up. The entry points build an
 * Intent with the account UUID, an optional folder list and an IS_FROM_UI flag, and start the
 * service either now or through an AlarmManager alarm. onStartCommand resolves the account, builds
 * a SyncItemsController and passes register an Rx chain. That chain runs an internet check and
 * then syncs the given folders, or the controller's default folders when none are given. The
 * subscriber gets a single Boolean and calls finishSync on both success and error.
 */
package com.ixderia.secureemail.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.helper.SyncItemsController;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;

import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SyncItemsService extends RXService {

    private static final String TAG = "SyncService";

    /**
     * Starts sync for specified account. If folders are specified as extra,
     * only those folders are synced. If no folders are specified, only default folders are synced.
     */
    public static void startSync(Context context, String accUuid, String... folders) {
        Intent intent = new Intent(context, SyncItemsService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accUuid);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folders);
        // IS_FROM_UI is true only when the caller is an Activity, and it is passed to handleError
        // if the sync fails.
        intent.putExtra(ExtraKey.IS_FROM_UI.name(), context instanceof Activity);
        context.startService(intent);
    }

    /**
     * Starts scheduled sync after specified delay.
     */
    public static void startSyncDelayed(String accountUuid, long delay, String... folders) {
        // The application instance is the context because no caller context is taken, and
        // IS_FROM_UI is false because an alarm, not a screen, starts this sync.
        Intent intent = new Intent(SecureEmailApplication.getInstance(), SyncItemsService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.putExtra(ExtraKey.FOLDER_ID.name(), folders);
        intent.putExtra(ExtraKey.IS_FROM_UI.name(), false);
        AlarmManager alarmManager = (AlarmManager) SecureEmailApplication.getInstance()
                .getSystemService(Activity.ALARM_SERVICE);
        // Fires at wall-clock time now + delay and wakes the device; delay 60000 fires one minute
        // later. The request code is the account UUID hash and FLAG_UPDATE_CURRENT is set. A later
        // call for the same account therefore updates the existing PendingIntent with its new
        // extras, and setting it again replaces that pending alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delay,
                PendingIntent.getService(SecureEmailApplication.getInstance(), accountUuid.hashCode(), intent,  PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * No FOLDER_ID extra is set, so onStartCommand reads a null folder array and syncs the
     * controller's default folders.
     */
    public static void startSync(Context context, String accUuid) {
        Intent intent = new Intent(context, SyncItemsService.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accUuid);
        intent.putExtra(ExtraKey.IS_FROM_UI.name(), context instanceof Activity);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the account UUID extra, skips the sync and goes straight
        // to the return.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(ExtraKey.ACCOUNT_UUID.name())) {
            Preferences prefs = Preferences.getPreferences(SyncItemsService.this);
            Account account = prefs.getAccount(intent.getStringExtra(ExtraKey.ACCOUNT_UUID.name()));
            // An unknown UUID is logged and this start is stopped at once.
            if (account == null) {
                AppLogger.writeLog(TAG, "Account is null");
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            AppLogger.writeLocalLog(TAG, "Start syncing for account " + account.getUsername() + ". startId " + startId);

            setUserIdentifier(account.getEmail());

            // The array is null when the two-argument startSync started the service. It is empty
            // when a varargs overload was called with no folders. The flatMap below treats both
            // cases the same.
            String[] folders = intent.getExtras().getStringArray(ExtraKey.FOLDER_ID.name());
            boolean isFromUI = intent.getBooleanExtra(ExtraKey.IS_FROM_UI.name(), false);

            NotificationController notificationController = SecureEmailApplication.getNotificationController(account.getUuid());

            SyncItemsController controller = new SyncItemsController(account, notificationController, account.makeExchangeService());

            register(
                    Observable.just(folders).
                            flatMap(batch -> {
                                if (batch != null && batch.length != 0) {
                                    return syncItems(controller, batch);
                                } else {
                                    return syncAllItems(controller);
                                }
                            }).
                            observeOn(Schedulers.io()).
                            subscribeOn(Schedulers.io()).
                            subscribe(getSubscriber(account, notificationController, startId, isFromUI))
            );
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every notification controller still marked as syncing gets clearSyncProgress, so the
        // service is not destroyed with a progress state still set, for example when it is stopped
        // mid-sync.
        StreamSupport.stream(SecureEmailApplication.getNotificationControllers()).
                filter(NotificationController::isSyncing).
                forEach(NotificationController::clearSyncProgress);
        super.onDestroy();
    }

    // This function is called when service started without any folders specified and thus we should sync all default folders
    private Observable<Boolean> syncAllItems(SyncItemsController controller) {
        // fromCallable defers getDefaultFoldersToSync until subscription, so it runs on the io
        // scheduler, and an exception it throws reaches onError.
        return Observable.fromCallable(controller::getDefaultFoldersToSync).
                flatMap(folders -> syncItems(controller, folders));
    }

    private Observable<Boolean> syncItems(SyncItemsController controller, String[] folders) {
        // The result is exactly one Boolean: all(b -> b) is true only if every value from
        // controller.sync was true. For example, emissions true, false, true give false, and no
        // emissions give true. A failed internet check or sync goes to onError instead.
        return NetworkUtils.checkInternetObservable().
                flatMap(b -> controller.sync(folders)).
                all(b -> b);
    }

    private Subscriber<Boolean> getSubscriber(Account account, NotificationController notificationController, int startId, boolean isFromUI) {
        return new Subscriber<Boolean>() {

            // Completion needs no work, because all() emits its one value through onNext just
            // before completing, and onNext has already finished the sync.
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable err) {
                handleError((Exception) err, account, isFromUI);
                // Errors still end in finishSync, so progress is cleared, the items-changed
                // broadcast goes out and the start is stopped, the same as on success.
                finishSync(account, notificationController, startId);
            }

            @Override
            public void onNext(Boolean allSynced) {
                // A false value only means some folder sync returned false; it is logged and then
                // handled like success.
                AppLogger.writeLocalLog(TAG, allSynced ? "Sync of all folders done" : "Some errors appears while sync");
                finishSync(account, notificationController, startId);
            }
        };

    }

    /**
     * Called once per start, on either path. The broadcast always goes out, and the background
     * download starts only when the account enables it. stopSelf(startId) then stops the service
     * only if this is its latest start.
     */
    final void finishSync(Account account, NotificationController notificationController, int startId) {
        notificationController.clearSyncProgress();
        Intent intent = new Intent(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        if (account.shouldDownloadEmailsInBg()) {
            DownloadingMessagesService.syncMessages(this, account.getUuid());
        }

        stopSelf(startId);
    }
}
