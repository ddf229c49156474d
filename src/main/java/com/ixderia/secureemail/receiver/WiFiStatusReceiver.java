/*
 * Reacts to connectivity broadcasts by first updating Wi-Fi state. Then, if any network is
 * connected, it starts push, schedules each account's delayed sync, sends the pending message
 * cache and uploads account photos not yet saved on the server. With no accounts configured it
 * returns before doing either. checkWifiState handles the Wi-Fi interface alone.
 */
package com.ixderia.secureemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.SendMessageService;
import com.ixderia.secureemail.service.UserPhotoService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.SyncNotifications;
import com.ixderia.secureemailsync.network.SyncService;
import com.ixderia.secureemailsync.network.discovery.Broadcaster;

public class WiFiStatusReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        if (accounts.length == 0) return; // we do not need to start check connectivity here

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        checkWifiState(context, connectivity);

        // This checks the active network of any type, not just Wi-Fi, so push and sync also start
        // on a non-Wi-Fi connection.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // if the network is connected then start the push service and sync accounts
        if (info != null && info.isConnected())
        {


            AppLogger.writeLocalLog("WiFiStatusReceiver", "Network is connected. Starting push service");
            PushService.startService(context);


            syncAccountsDelayed(accounts);

            SendMessageService.sendPendingCache(context);

            // Photos are pushed only for accounts whose photo is not yet saved on the server, once
            // per broadcast.
            for (Account account : accounts)
            {
                if (!account.isPhotoSavedOnServer())
                {
                    UserPhotoService.push(context, account.getUuid(), account.getPhotoUri(), true);
                }
            }

        }

    }

    /**
     * A null Wi-Fi info is handled like a disconnect. updateWiFiState still runs before the early
     * return, so the application's Wi-Fi state is refreshed in every case.
     */
    private void checkWifiState(Context context, ConnectivityManager connectivity)
    {

        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        if (info == null)
        {
            SyncNotifications.cancelSyncProgressNotification();

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name()));
        }

        SecureEmailApplication.updateWiFiState();

        if (info == null)
        {
            return;
        }

        AppLogger.writeLocalLog("WiFiStatusReceiver","WIFI state: " + info.getState().name());

        // CONNECTED starts computer sync and discovery broadcasting only when getComputerSync is
        // true. CONNECTING falls to the default branch and changes nothing. The other listed
        // states cancel sync progress and send the local disconnect event.
        switch (info.getState())
        {
            case CONNECTED:
                if (SecureEmailApplication.getComputerSync())
                {
                    SyncService.startSync(context);
                    Broadcaster.startBroadcast();
                }
                break;
            case DISCONNECTED:
            case DISCONNECTING:
            case SUSPENDED:
            case UNKNOWN:
                SyncNotifications.cancelSyncProgressNotification();

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name()));

                break;
            default:
                break;
        }
    }

    /**
     * Each account schedules its own delayed sync; this loop does not wait for any of them.
     */
    private void syncAccountsDelayed(Account[] accounts)
    {
        for (Account account : accounts)
        {
            account.syncDelayed();
        }
    }
}
