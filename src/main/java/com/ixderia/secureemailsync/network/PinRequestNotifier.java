/*
 * Asks the service's listener for a PIN, skipping the call when the listener is null.
 */
package com.ixderia.secureemailsync.network;

class PinRequestNotifier implements Runnable {
  final DataSyncService service;

  PinRequestNotifier(DataSyncService service) {
    this.service = service;
  }

  @Override
  public void run() {
    if(service.listener != null)
      service.listener.requestPin();
  }
}
