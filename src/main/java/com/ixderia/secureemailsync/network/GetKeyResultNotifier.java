/*
 * Delivers a getKey outcome to the service's listener. The key value and success flag are fixed
 * when this object is created.
 */
package com.ixderia.secureemailsync.network;

class GetKeyResultNotifier implements Runnable {
    final DataSyncService service;
    final String keyValue;
    final boolean success;

    GetKeyResultNotifier(DataSyncService service, String keyValue, boolean success) {
        this.service = service;
        this.keyValue = keyValue;
        this.success = success;
    }

    @Override
    public void run() {
        // If no listener is registered when this runs, the result is dropped without notice.
        if (service.listener != null) {
            service.listener.getKeyResult(keyValue, success);
        }
    }
}
