/*
 * Asks the connected peer for one named key by sending a getKey command whose data field carries
 * the key name. The reply is handled later by the message-reading loop, not by this task.
 */
package com.ixderia.secureemailsync.network;

import org.json.JSONObject;

class GetKeyRequest implements Runnable {
    final DataSyncService service;
    final String keyName;

    GetKeyRequest(DataSyncService service, String keyName) {
        this.service = service;
        this.keyName = keyName;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(Protocol.Key.command.name(), Protocol.Command.getKey.name());
            message.put(Protocol.Key.data.name(), keyName);
            service.writeMessage(message.toString());
        } catch (Exception e) {
            // Any JSON or write failure is passed to handleError2 instead of propagating out of
            // run.
            service.handleError2(e);
        }
    }
}
