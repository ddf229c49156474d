package com.ixderia.secureemailsync.network;

/**
 * Closes the connection streams and socket
 */
class DisconnectTask implements Runnable {
  final DataSyncService service;

  DisconnectTask(DataSyncService service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.closeStreams();
  }
}
