/*
 * Announces this device on every local IPv4 subnet with one UDP broadcast per broadcast address.
 * Each packet is JSON listing the trimmed email of every configured account, a fixed device type
 * and the sending interface's own address. Each startBroadcast call uses a fresh thread and
 * socket, and the socket is closed after one pass.
 */
package com.ixderia.secureemailsync.network.discovery;

import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemailsync.network.NetworkUtils;
import com.ixderia.secureemailsync.network.NetworkUtils.BroadcastAddress;
import com.ixderia.secureemailsync.network.Protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Broadcaster {

    public static void startBroadcast() {
        try {
            new BroadcastThread().start();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private static class BroadcastThread extends Thread {
        protected DatagramSocket socket = null;

        public BroadcastThread() throws IOException {
            super();

            // Broadcast must be enabled on the socket, otherwise sending to a broadcast address
            // fails.
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        }

        @Override
        public void run() {
            try {
                for (BroadcastAddress broadcastAddress : NetworkUtils.getBroadcastAddresses()) {
                    JSONObject message = new JSONObject();
                    JSONArray login = new JSONArray();
                    // The account list is read again for each address, so every packet reflects
                    // the accounts as they are at that moment.
                    for (Account account : Preferences.getPreferences(SecureEmailApplication.getInstance()).getAccounts()) {
                        login.put(account.getEmail().trim());
                    }
                    message.put(Protocol.Key.login.name(), login);
                    message.put(Protocol.Key.deviceType.name(), "phone");
                    // The sender's own interface address is included so a receiver knows which
                    // address to contact back on that subnet.
                    message.put(Protocol.Key.address.name(), broadcastAddress.getAddress().getHostAddress());
                    // getBytes uses the platform default charset to encode the JSON text.
                    byte[] buf = message.toString().getBytes();
                    // Sent to UDP port 19001 at the subnet's broadcast address, such as the
                    // x.x.x.255 address of a /24 network.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, broadcastAddress.getBroadcast(), 19001);
                    socket.send(packet);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The socket is closed whether or not sending succeeded; an exception on one
                // address skips all remaining addresses.
                socket.close();
            }
        }

    }

}
