/*
 * Posts and cancels the two computer-sync notifications. The found notification follows the
 * account's notification, sound and vibration settings and opens SyncActivity for the computer id.
 * The progress notification also opens it and broadcasts a closed event when dismissed. Both use
 * fixed ids, so a new post replaces the previous one and cancel removes it.
 */
package com.ixderia.secureemail.util;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationManagerCompat;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SyncActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

@Deprecated
public class SyncNotifications {

    /**
     * Resolved once at class load from the application singleton and shared by every method.
     */
    private static Application app = SecureEmailApplication.getInstance();
    private static NotificationManagerCompat notificationManager = NotificationManagerCompat.from(app);

    /**
     * Wait 500 ms, then vibrate for 1000 ms.
     */
    private static final long[] VIBRATE_PATTERN = {500, 1000};

    public static void showSyncFoundNotification(String computerId, Account account) {
        // Accounts with notifications turned off get nothing posted.
        if (!account.getNotification()) {
            return;
        }

        Notification.Builder builder = new Notification.Builder(SecureEmailApplication.getInstance());
        builder.setSmallIcon(R.drawable.sp_ic_computer_sync_status_bar);
        builder.setTicker(NOTIFICATION_TITLE);
        builder.setContentTitle(NOTIFICATION_TITLE);
        builder.setContentText(computerId);


        if (account.getSoundNotification()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (account.getVibrateNotification()) {
            builder.setVibrate(VIBRATE_PATTERN);
        }
        // Tapping the notification opens SyncActivity and removes the notification.
        builder.setAutoCancel(true);
        builder.setContentIntent(SyncActivity.getPendingIntent(SecureEmailApplication.getInstance(), computerId));
        notificationManager.notify(SYNC_FOUND_NOTIFICATION_ID, builder.getNotification());
    }


    public static final String NOTIFICATION_TITLE = "Computer found. Synchronize?";

    /**
     * Separate ids let the found and progress notifications show at the same time and be cancelled
     * independently.
     */
    public static final int SYNC_FOUND_NOTIFICATION_ID = 1;
    public static final int SYNC_STATUS_NOTIFICATION_ID = 2;

    public static void showSyncProgressNotification(String computerId) {
        Notification.Builder builder = new Notification.Builder(SecureEmailApplication.getInstance());
        builder.setSmallIcon(R.drawable.sp_ic_computer_sync_status_bar);
        builder.setContentTitle("Computer sync in progress.");
        builder.setContentText(computerId);
        builder.setContentIntent(SyncActivity.getPendingIntent(SecureEmailApplication.getInstance(), computerId));

        // Swiping the progress notification away broadcasts SECUREEMAIL_KEYS_SYNC_CLOSED; the
        // request code is the current time plus 200, truncated to int.
        Intent intent = new Intent(AppEvent.SECUREEMAIL_KEYS_SYNC_CLOSED.name());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SecureEmailApplication.getInstance(), (int)System.currentTimeMillis()+ 200, intent, 0);

        builder.setDeleteIntent(pendingIntent);
        notificationManager.notify(SYNC_STATUS_NOTIFICATION_ID, builder.getNotification());
    }

    public static void cancelSyncFoundNotification() {
        notificationManager.cancel(SYNC_FOUND_NOTIFICATION_ID);
    }

    public static void cancelSyncProgressNotification() {
        notificationManager.cancel(SYNC_STATUS_NOTIFICATION_ID);
    }

}
