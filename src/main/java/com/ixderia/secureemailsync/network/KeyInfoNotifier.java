/*
 * Main-thread task handing a parsed key list to the service's current listener, and doing nothing
 * once the listener is cleared.
 */
package com.ixderia.secureemailsync.network;

import java.util.ArrayList;

class KeyInfoNotifier implements Runnable {
  final DataSyncService service;
  final ArrayList keyInfos;

  KeyInfoNotifier(DataSyncService service, ArrayList keyInfos) {
    this.service = service;
    this.keyInfos = keyInfos;
  }

  @Override
  public void run() {
    if(service.listener != null)
      service.listener.getKeyInfoResult(keyInfos);
  }
}
