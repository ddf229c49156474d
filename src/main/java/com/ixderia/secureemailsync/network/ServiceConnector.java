/*
 * Opens the TCP link to the peer, then reads and dispatches its replies for as long as the service
 * keeps a socket. Each reply is a serialized String holding JSON; its result field selects the
 * listener notification to send. The connection is not marked connected until the peer accepts the
 * PIN. Any failure while connecting or reading ends this task through handleError2.
 */
package com.ixderia.secureemailsync.network;

import com.ixderia.secureemail.R;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

class ServiceConnector implements Runnable {
    final DataSyncService service;

    ServiceConnector(DataSyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Earlier streams are closed first so a reconnect does not leave the old socket open
            // beside the new one.
            service.closeStreams();
            service.socket = new Socket(InetAddress.getByName(service.address), 19002);
            service.socket.setKeepAlive(true);
            // A zero timeout makes readObject in readMessages wait indefinitely instead of failing
            // on a quiet link.
            service.socket.setSoTimeout(0); // Blocking read
            // The ObjectInputStream constructor reads the stream header, so this line blocks until
            // the peer has written its header.
            service.inputStream = new ObjectInputStream(service.socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Only java.lang.String may be deserialized; any other class named in the
                    // stream throws and ends the connection through the catch below.
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in message stream");
                }
            };
            service.outputStream = new ObjectOutputStream(service.socket.getOutputStream());
            // Connection state is reset and a PIN prompt requested before any reply is read; the
            // pin branch below sets it back to true.
            service.connected = false;
            service.notifyPinRequested();
            readMessages();
        } catch (Exception e) {
            // The user-facing failure notice is sent before the generic error handling.
            service.notifyError(service.getString(R.string.connection_to_pc_failed), true);
            service.handleError2(e);
        }
    }

    /**
     * Blocks on each incoming message and turns it into a listener callback. It returns only when
     * the socket field is cleared or an exception occurs.
     */
    private void readMessages() {
        try {
            while (service.socket != null) {
                String strMessage = (String) service.inputStream.readObject();
                JSONObject message = new JSONObject(strMessage);
                // valueOf throws on a result name missing from Protocol.Command, which ends the
                // loop through handleError2.
                Protocol.Command command = Protocol.Command.valueOf(message.getString(Protocol.Key.result.name()));
                switch (command) {
                    case error:
                        service.notifyError(message.getString(Protocol.Key.data.name()), false);
                        break;
                    case getKeyInfo:
                        service.notifyKeyInfoResult(service.parseKeyInfos(message.getJSONArray(Protocol.Key.data.name())));
                        break;
                    case getKey:
                        service.notifyGetKeyResult(message.getString(Protocol.Key.data.name()), service.reconnecting);
                        break;
                    case saveKey:
                        // Only the exact data value "ok" counts as success; any other string
                        // reports failure.
                        if (message.getString(Protocol.Key.data.name()).equals("ok")) {
                            service.notifySaveKeyResult(true, service.reconnecting);
                        } else {
                            service.notifySaveKeyResult(false, service.reconnecting);
                        }
                        break;
                    case pin:
                        if (message.getString(Protocol.Key.data.name()).equals("ok")) {
                            service.notifyPinCheck(true, null);
                            // The flag is set only after the listener has been told the PIN
                            // succeeded. A rejected PIN passes the peer's data string along as the
                            // message.
                            service.connected = true;
                        } else {
                            service.notifyPinCheck(false, message.getString(Protocol.Key.data.name()));
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            service.handleError2(e);
        }
    }

}
