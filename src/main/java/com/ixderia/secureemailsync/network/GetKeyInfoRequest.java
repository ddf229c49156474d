/*
 * Sends a single getKeyInfo command with no data field through the service's message writer. Any
 * failure while building or writing it goes to handleError2.
 */
package com.ixderia.secureemailsync.network;

import org.json.JSONObject;

class GetKeyInfoRequest implements Runnable {
    final DataSyncService service;

    GetKeyInfoRequest(DataSyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(Protocol.Key.command.name(), Protocol.Command.getKeyInfo.name());
            service.writeMessage(message.toString());
        } catch (Exception e) {
            // Exceptions are not rethrown, so the executor running this task never sees them.
            service.handleError2(e);
        }
    }
}
