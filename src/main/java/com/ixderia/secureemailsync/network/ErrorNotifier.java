/*
 * Main-thread task that forwards an error message and its fatal flag to the service's listener, if
 * one is still set.
 */
package com.ixderia.secureemailsync.network;

class ErrorNotifier implements Runnable {
  final DataSyncService service;
  final String message;
  final boolean fatal;

  ErrorNotifier(DataSyncService service, String message, boolean fatal) {
    this.service = service;
    this.message = message;
    this.fatal = fatal;
  }

  @Override
  public void run() {
    if(service.listener!= null)
      service.listener.error(message, fatal);
  }
}
