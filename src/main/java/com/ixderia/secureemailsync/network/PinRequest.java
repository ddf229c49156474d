/*
 * Sends the user's PIN to the peer as a pin command with the code in the data field. The peer's
 * verdict arrives through the reading loop and reaches the listener as a pin-check result.
 */
package com.ixderia.secureemailsync.network;

import org.json.JSONObject;

class PinRequest implements Runnable {
    final DataSyncService service;
    final String pinCode;

    PinRequest(DataSyncService service, String pinCode) {
        this.service = service;
        this.pinCode = pinCode;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put(Protocol.Key.command.name(), Protocol.Command.pin.name());
            message.put(Protocol.Key.data.name(), pinCode);
            service.writeMessage(message.toString());
        } catch (Exception e) {
            // Failures are routed to the service's handleError2 rather than thrown.
            service.handleError2(e);
        }
    }
}
