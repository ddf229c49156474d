/*
 * Reacts to the app's local broadcasts on behalf of one DataSyncService, reading its streams and
 * address directly.
 */
package com.ixderia.secureemailsync.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.util.SyncNotifications;

/**
 * Handles local broadcasts about closed notifications and lost connectivity
 */
class ConnectionReceiver extends BroadcastReceiver {
  final DataSyncService service;

  ConnectionReceiver(DataSyncService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if(intent.getAction().equals(AppEvent.SECUREEMAIL_NOTIFICATIONS_CLOSED.name())) {
      // The progress notification is shown again only while at least one stream is still open.
      if(service.inputStream != null || service.outputStream != null)
        SyncNotifications.showSyncProgressNotification(service.address);
    }
    else if(intent.getAction().equals(AppEvent.SECUREEMAIL_KEYS_SYNC_CLOSED.name()) ||
      intent.getAction().equals(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name())) {
      // Closing key sync or losing Wi-Fi is handled like a lost connection: the error is reported
      // and the service stops itself.
      service.handleError2(new Exception("Connection disabled"));
    }
  }
}
