package com.ixderia.secureemail.account;

import static com.ixderia.secureemail.util.StringUtils.isNullOrEmpty;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.activity.UpdateEWSPasswordActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One controller per account key. It keeps state flags and rebuilds a single notification for the
 * account on every refresh, so the notification always shows the highest-priority state. Public
 * methods swallow every exception.
 */
public class NotificationController {

    /**
     * Android reads this as a 500 ms wait, then 1000 ms of vibration.
     */
    private static final long vibratePattern[] = {500, 1000};

    /**
     * Static, so these are shared by all accounts' controllers and only one blink runs at a time
     * across the app.
     */
    private static ExecutorService executor;
    private static Future<?> pendingFuture;
    private static Runnable pendingRunnable;

    private static Context appContext = SecureEmailApplication.getInstance();
    private static NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);

    private Handler handler = new Handler(Looper.getMainLooper());

    private String accountKey;

    private boolean sending = false;

    private String progressTitle;
    private int progressMax;
    private int progressValue;
    private boolean progressActive = false;

    private final Object lock = new Object();

    private boolean passwordMismatch = false;

    private String notificationText;
    private String messageItemId;
    private String messageIdentifier;

    private boolean hasStatusResource = false;
    private int statusResId;

    private boolean syncing = false;
    private String syncMessage;
    private int syncValue;
    private int syncMax;

    private boolean inboxUnread = false;

    private boolean newMessage = false;

    private int unreadCount = 0;

    private boolean alertPending = false;

    /**
     * Refreshes at once so the account's notification reflects its settings from the start.
     */
    public NotificationController(String accountKey) {
        try {
            this.accountKey = accountKey;
            refresh();
        } catch (Exception e) {}
    }

    public void showSending() {
        try {
            passwordMismatch = false;
            sending = true;
            refresh();
        } catch (Exception e) {}
    }

    /**
     * Shows a one-off text that replaces the state notification. scheduleRefresh brings back the
     * state-derived notification 5 seconds later.
     */
    public void showMessage(String message) {
        Account account = loadAccount();
        if (account.getNotification() && accountNotificationId() != -1) {
            try {
                sending = false;
                Notification notep = buildTextNotification(message);
                notificationManager.notify(accountNotificationId(), notep);
                scheduleRefresh();
            } catch (Exception e) {}
        }
    }

    /**
     * The progress fields are written under lock because buildProgressNotification reads them
     * under the same lock.
     */
    public void showProgress(String title, int progressMax, int progressValue) {
        try {
            synchronized (lock) {
                this.progressTitle = title;
                this.progressMax = progressMax;
                this.progressValue = progressValue;
                progressActive = true;
            }
            refresh();
        } catch (Exception e) {}
    }

    /**
     * Progress is reset before the text is shown, so the delayed refresh does not bring back the
     * progress bar.
     */
    public void showUnreadSummary(String message) {
        Account account = loadAccount();
        if (account.getNotification() && accountNotificationId() != -1) {
            try {
                synchronized (lock) {
                    progressActive = false;
                    progressMax = progressValue = 0;
                    progressTitle = null;

                    Notification notep = buildTextNotification(message);
                    notificationManager.notify(accountNotificationId(), notep);
                }
                scheduleRefresh();
            } catch (Exception e) {}
        }
    }

    public void showPasswordMismatch() {
        try {
            passwordMismatch = true;
            refresh();
        } catch (Exception e) {}
    }

    public void showStatusResource(int resId) {
        try {
            hasStatusResource = true;
            statusResId = resId;
            refresh();
        } catch (Exception e) {}
    }

    public void showSyncStatus(String message) {
        Account account = loadAccount();
        if (account.getNotification() && accountNotificationId() != -1) {
            try {
                hasStatusResource = false;
                Notification notep = buildTextNotification(message);
                notificationManager.notify(accountNotificationId(), notep);
                scheduleRefresh();
            } catch (Exception e) {}
        }
    }

    public void showSyncProgress(String title, int value, int max) {
        try {
            passwordMismatch = false;
            syncing = true;
            syncMessage = title;
            syncMax = max;
            syncValue = value;

            refresh();
        } catch (Exception e) {}
    }

    public void clearSyncProgress() {
        try {
            syncing = false;
            syncMessage = null;
            syncMax = syncValue = 0;

            refresh();
        } catch (Exception e) {}
    }

    /**
     * The detail notification for a single message is used only when nothing is unread, or when
     * the one unread is this same identifier shown again. Otherwise it switches to count mode:
     * with 1 unread and a different id, unreadCount becomes 2.
     */
    public void showNewMessage(String sender, String subject, String identifier, String messageItemId) {
        try {
            boolean newEmail = (unreadCount == 0 || (unreadCount == 1 && identifier.equals(messageIdentifier)));
            if (newEmail) {
                unreadCount = 1;
                passwordMismatch = false;
                newMessage = true;
                notificationText = sender + ": " + (isNullOrEmpty(subject) ? "" : MessageListItemBinder.cleanSubject(subject));
                this.messageItemId = messageItemId;
                this.messageIdentifier = identifier;
                alertPending = true;

                refresh();
            } else {
                newMessage = false;
                this.messageItemId = null;
                this.messageIdentifier = null;
                addUnread(1);
            }
        } catch (Exception e) {}
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * The text is the count followed by the inbox_message_end string, for example "3 " plus that
     * string. alertPending makes the next build play sound, vibration and blink.
     */
    public void addUnread(int count) {
        try {
            passwordMismatch = false;
            inboxUnread = true;
            unreadCount += count;
            notificationText = unreadCount + " " + SecureEmailApplication.getInstance().getString(R.string.inbox_message_end);
            alertPending = true;
            refresh();
        } catch (Exception e) {}
    }

    public void clearUnread() {
        try {
            inboxUnread = false;
            newMessage = false;
            notificationText = null;
            messageItemId = null;
            messageIdentifier = null;

            unreadCount = 0;

            refresh();
        } catch (Exception e) {}
    }

    /**
     * Clears only when the identifier matches the single new message currently shown. Count-mode
     * notifications are left as they are.
     */
    public void clearMessage(String messageIdentifier) {
        if (messageIdentifier != null && newMessage && messageIdentifier.equals(this.messageIdentifier)) {
            try {
                unreadCount = 0;
                inboxUnread = newMessage = false;
                notificationText = null;
                messageItemId = null;
                this.messageIdentifier = null;
                refresh();
            } catch (Exception e) {}
        }
    }

    /**
     * If the account can no longer be loaded, every notification of the app is cancelled and
     * listeners are told through a local broadcast.
     */
    public void clearAll() {
        try {
            // if we cannot load the account, it is gone, we can close all notifications
            if (loadAccount() != null) {
                // close only this account's notifications
                notificationManager.cancel(accountNotificationId());
            } else {
                // account is gone - close all se notifications
                notificationManager.cancelAll();
                // let listeners know the notifications were closed
                LocalBroadcastManager.getInstance(SecureEmailApplication.getInstance()).sendBroadcast(
                        new Intent(AppEvent.SECUREEMAIL_NOTIFICATIONS_CLOSED.name()));
            }
            unreadCount = 0;
            newMessage = false;
            inboxUnread = false;
            SecureEmailApplication.updateShortcutBadger();
        } catch (Exception e) {}
    }

    /**
     * Priority order: sending, password mismatch, progress, status resource, unread count, single
     * new message, syncing, last-sync. A missing account unregisters this controller. Disabled
     * notifications or an id of -1 clear everything.
     */
    public void refresh() {
        try {
            Account account = loadAccount();
            if (account == null) {
                SecureEmailApplication.removeNotificationController(accountKey);
                clearAll();
            } else if (!account.getNotification() || accountNotificationId() == -1) {
                // no account level notifications
                clearAll();
            } else {
                Notification notification;
                if (sending) {
                    notification = buildSendingNotification(account);
                } else if (passwordMismatch) {
                    notification = buildPasswordMismatchNotification(account);
                } else if (progressActive) {
                    notification = buildProgressNotification(account);
                } else if (hasStatusResource) {
                    notification = buildStatusNotification(account);
                } else if (inboxUnread) {
                    // Blinks only for the extreme LED setting and a pending alert.
                    // buildUnreadNotification clears alertPending, so later refreshes of the same
                    // state do not blink again.
                    if (account.getLedNotificationExtreme() && alertPending) {
                        startBlink();
                    }
                    notification = buildUnreadNotification(account);
                } else if (newMessage) {
                    if (account.getLedNotificationExtreme() && alertPending) {
                        startBlink();
                    }
                    notification = buildNewMessageDetailNotification(account);
                } else if (syncing) {
                    notification = buildSyncingNotification(account);
                } else {
                    notification = buildSyncedNotification(account);
                }

                // Sets a message count through a field named extraNotification where the runtime
                // Notification class has one. Otherwise the lookup throws and the count is
                // skipped.
                try {
                    Object extNot = notification.getClass()
                            .getDeclaredField("extraNotification").get(notification);
                    Method setNumber = extNot.getClass().getDeclaredMethod("setMessageCount", Integer.TYPE);
                    setNumber.invoke(extNot, SecureEmailApplication.getMessageCount());
                } catch (Exception e) {}

                notificationManager.notify(accountNotificationId(), notification);
                SecureEmailApplication.updateShortcutBadger();
            }
        } catch (Exception e) {}
    }

    /**
     * Created lazily. A new blink is submitted only when no earlier one is still running, so
     * repeated alerts do not queue up.
     */
    private void startBlink() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (pendingFuture == null || pendingFuture.isDone()) {
            pendingFuture = executor.submit(blinkRunnable());
        }
    }

    /**
     * The first TorchBlinkTask created is reused for every later blink, whichever controller asks.
     */
    private Runnable blinkRunnable() {
        if (pendingRunnable == null) {
            pendingRunnable = new TorchBlinkTask(this);
        }

        return pendingRunnable;
    }

    public boolean isSyncing() {
        return syncing;
    }

    private Notification buildProgressNotification(Account account) {
        synchronized (lock) {
            NotificationCompat.Builder builder = createBuilder(true, R.drawable.se_anim_notification_update,
                    account.getDescription(), progressTitle);
            // A progress value of 0 shows no bar, only the title.
            if (progressValue > 0) {
                builder.setProgress(progressValue, progressMax, false);
            }

            return builder.build();
        }
    }

    private Notification buildPasswordMismatchNotification(Account account) {
        String message = appContext.getString(R.string.ews_password_mismatch);

        NotificationCompat.Builder builder = createBuilder(false, R.drawable.sp_ic_se_status_bar,
                account.getDescription(), message);
        PendingIntent target = UpdateEWSPasswordActivity.getPendingIntent(appContext, accountKey);
        builder.setContentIntent(target);
        builder.setTicker(message);

        return builder.build();
    }

    private Notification buildSyncedNotification(Account account) {
        String text;
        if (account.getLastInboxSync() > 0L) {
            Date date = new Date(account.getLastInboxSync());
            text = appContext.getString(R.string.notification_last_sync, date);
        } else {
            text = appContext.getString(R.string.notification_last_sync_none);
        }
        NotificationCompat.Builder builder = createBuilder(true,
                R.drawable.sp_ic_se_status_bar,
                account.getDescription(), text);

        // show the icon but don't visibly notify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        return builder.build();
    }

    private Notification buildSyncingNotification(Account account) {
        NotificationCompat.Builder builder = createBuilder(true,
                R.drawable.se_anim_notification_update,
                account.getDescription(), null);

        String text;
        if (isNullOrEmpty(syncMessage)) {
            text = appContext.getString(R.string.progress_syncing_mail_title, "");
        } else {
            text = appContext.getString(R.string.progress_syncing_mail, syncMessage);
        }

        // A positive max adds a bar and a count. For example, value 3 and max 10 append " 3/10".
        if (syncMax > 0) {
            builder.setProgress(syncMax, syncValue, false);
            text += " " + syncValue + "/" + syncMax;
        }

        builder.setContentText(text);

        return builder.build();
    }

    private Notification buildUnreadNotification(Account account) {
        NotificationCompat.Builder builder = buildNewMessageBuilder(account, notificationText);

        PendingIntent target = SEMainActivity.getUnreadMessagesIntent(appContext, accountKey);
        builder.setContentIntent(target);

        return builder.build();
    }

    private Notification buildNewMessageDetailNotification(Account account) {
        NotificationCompat.Builder builder = buildNewMessageBuilder(account, notificationText);

        PendingIntent target = SEMessageDetails.getPendingIntent(appContext, messageIdentifier,
                messageItemId, accountKey);
        builder.setContentIntent(target);

        return builder.build();
    }

    private NotificationCompat.Builder buildNewMessageBuilder(Account account, String summary) {
        NotificationCompat.Builder builder = createBuilder(false, R.drawable.sp_ic_se_newemail_status_bar,
                account.getDescription(), summary);
        builder.setTicker(summary);

        // Sound and vibration fire only for a pending alert. The LED, when enabled, is set on
        // every build, 1000 ms on and 1000 ms off.
        if (account.getSoundNotification() && alertPending) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (account.getVibrateNotification() && alertPending) {
            builder.setVibrate(vibratePattern);
        }

        if (account.getLedNotification()) {
            int color = account.getLedColor();
            builder.setLights(color, 1000, 1000);
        }

        // Cleared here so rebuilding the same unread or new-message state stays silent.
        alertPending = false;

        return builder;
    }

    private Notification buildStatusNotification(Account account) {
        NotificationCompat.Builder builder = createBuilder(true, R.drawable.se_anim_notification_update,
                account.getDescription(), appContext.getString(statusResId));
        builder.setTicker(appContext.getString(statusResId));

        return builder.build();
    }

    private Notification buildSendingNotification(Account account) {
        NotificationCompat.Builder builder = createBuilder(true, R.drawable.se_anim_notification_update,
                account.getDescription(),
                appContext.getString(R.string.notification_bg_send_title));
        builder.setTicker(appContext.getString(R.string.notification_bg_send_ticker, account.getDescription()));

        return builder.build();
    }

    private Notification buildTextNotification(String message) {
        NotificationCompat.Builder builder = createBuilder(true, R.drawable.sp_ic_se_status_bar,
                loadAccount().getDescription(), message);

        // show the icon but don't visibly notify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        return builder.build();
    }

    /**
     * Delay is 5 × 1000 = 5000 ms.
     */
    private void scheduleRefresh() {
        handler.postDelayed(() -> {
            refresh();
        }, 5 * 1000);
    }

    /**
     * Ongoing notifications open the main activity for this account. The others set their own
     * content intent after this returns.
     */
    private NotificationCompat.Builder createBuilder(boolean onGoing, int icon, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                appContext);

        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(onGoing);

        // the small icon in the notification bar
        builder.setSmallIcon(icon);
        builder.setCategory(Notification.CATEGORY_EMAIL);

        if (!isNullOrEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (!isNullOrEmpty(text)) {
            builder.setContentText(text);
        }

        if (onGoing) {
            PendingIntent target = SEMainActivity.getPendingIntent(appContext, accountKey);
            builder.setContentIntent(target);
        }

        return builder;
    }

    private Account loadAccount() {
        return Preferences.getPreferences(appContext).getAccount(accountKey);
    }

    /**
     * The notification id is the account id plus 5, so account 3 gets id 8. The result is -1 when
     * the account id is -1 or the account cannot be loaded, and callers treat -1 as notifications
     * off.
     */
    public int accountNotificationId() {
        try {
            int notificationId = (int)loadAccount().getId();
            return (notificationId != -1) ? (notificationId + 5) : -1;
        } catch (Exception e) {
            // the account is likely gone now, return -1
            return -1;
        }
    }

}
