/*
 * Refreshes cached keys once a day through a repeating alarm that starts this IntentService.
 * scheduleTask sets the alarm only when cached keys are in use, with the first run one day after
 * the last recorded sync. onHandleIntent calls updateCachedKeys on the worker thread and saves a
 * new sync time only when that call reports success.
 */
package com.ixderia.secureemail.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;

/**
 * Synchronizes cached keys once per specified interval.
 */
public class SyncCachedKeysService extends IntentService {

    private static final String TAG = "SyncCachedKeysService";
    private static final long ONE_DAY = 86400000; // one day time interval;

    /**
     * Adds a schedule task for getting cached keys.
     *
     * @param context context
     */
    public static void scheduleTask(Context context) {
        if (SecureEmailApplication.getUseCachedKeys()) {
            AppLogger.logDebug(TAG, "adding schedule task");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device. If the last sync was two days ago, last sync plus one
            // day is already past, so the alarm fires at once and then every 24 hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, SecureEmailApplication.getLastKeysSyncTime() + ONE_DAY, ONE_DAY, getIntent(context));
        }
    }

    private static PendingIntent getIntent(Context context) {
        Intent intent = new Intent(context, SyncCachedKeysService.class);
        // FLAG_CANCEL_CURRENT with a fixed request code cancels any earlier PendingIntent, so
        // calling scheduleTask again does not leave a second working alarm.
        return PendingIntent.getService(context, 33, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public SyncCachedKeysService() {
        super(SyncCachedKeysService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.logDebug(TAG, "starting schedule task");
        if (KeyManager.updateCachedKeys()) {
            // The time moves forward only on success, so after a failed update the next schedule
            // still starts from the older sync time.
            SecureEmailApplication.setLastKeysSyncTime(System.currentTimeMillis());
            SecureEmailApplication.save();
        }
    }
}
