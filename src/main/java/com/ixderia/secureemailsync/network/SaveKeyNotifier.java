/*
 * Main-thread task delivering a save-key outcome to the service's listener, passing the
 * reconnecting flag into the listener's conflict parameter.
 */
package com.ixderia.secureemailsync.network;

class SaveKeyNotifier implements Runnable {
  final DataSyncService service;
  final boolean success;
  final boolean reconnecting;

  SaveKeyNotifier(DataSyncService service, boolean success, boolean reconnecting) {
    this.service = service;
    this.success = success;
    this.reconnecting = reconnecting;
  }

  @Override
  public void run() {
    if(service.listener != null)
      service.listener.saveKeyResult(success, reconnecting);
  }
}
