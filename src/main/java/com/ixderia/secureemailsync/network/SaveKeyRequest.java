/*
 * Sends key data to the peer as a saveKey command with the payload in the data field. The reading
 * loop reports success when the peer answers with the data value "ok".
 */
package com.ixderia.secureemailsync.network;

import org.json.JSONObject;

class SaveKeyRequest implements Runnable {
    final DataSyncService service;
    final String keyData;

    SaveKeyRequest(DataSyncService service, String keyData) {
        this.service = service;
        this.keyData = keyData;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(Protocol.Key.command.name(), Protocol.Command.saveKey.name());
            message.put(Protocol.Key.data.name(), keyData);
            service.writeMessage(message.toString());
        } catch (Exception e) {
            // Any exception during serialization or writing is handed to handleError2.
            service.handleError2(e);
        }
    }
}
