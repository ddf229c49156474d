/*
 * Passes a PIN verification result and its message to the service's listener, if one is set.
 */
package com.ixderia.secureemailsync.network;

class PinResultNotifier implements Runnable {
    final DataSyncService service;
    final boolean success;
    final String message;

    PinResultNotifier(DataSyncService service, boolean success, String message) {
        this.service = service;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        // With no listener attached the result is silently lost.
        if (service.listener != null) {
            service.listener.checkPinResult(success, message);
        }
    }
}
