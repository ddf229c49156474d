// Stand-in for the desktop key-sync program the phone pairs with (com.ixderia.secureemailsync.network): discovery on UDP 19001, key sessions on TCP 19002 of 127.0.0.1.
package com.ixderia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * Discovery: a phone's datagram {"login":[...],"deviceType":"phone","address":ip} that names one
 * of this computer's logins is answered with {"login":[...],"deviceType":"computer",
 * "address":"127.0.0.1"} sent to ip:19001; {@link #announce()} sends the same datagram to
 * 127.0.0.1:19001 unasked.
 * <p>
 * Session: each message is a Java-serialized String holding JSON. Requests carry "command" and
 * "data", replies "result" (the command, or "error") and "data". Only after "pin" with the PIN
 * given at start ("ok"; any other gets the reason) are getKeyInfo (array of {keyId, userId,
 * hasPublic, hasPrivate, bitrate}), getKey (keyId: the armored key ring) and saveKey (armored
 * key ring: "ok" or the reason) served. Keys are held in memory by keyId, 16 upper-case hex
 * digits.
 */
public class DesktopSyncPeer {
    public static final int DISCOVERY_PORT = 19001;
    public static final int SESSION_PORT = 19002;
    public static final String ADDRESS = "127.0.0.1";

    private static final Pattern ARMOR_BLOCK = Pattern.compile(
            "-----BEGIN PGP (PUBLIC|PRIVATE) KEY BLOCK-----.*?-----END PGP \\1 KEY BLOCK-----[^\\n]*\\n?", Pattern.DOTALL);

    private static final class StoredKey {
        final String armored;
        final String userId;
        final boolean hasPublic;
        final boolean hasPrivate;
        final int bitrate;

        StoredKey(String armored, String userId, boolean hasPublic, boolean hasPrivate, int bitrate) {
            this.armored = armored;
            this.userId = userId;
            this.hasPublic = hasPublic;
            this.hasPrivate = hasPrivate;
            this.bitrate = bitrate;
        }
    }

    private final String pin;
    private final List<String> logins;
    private final Map<String, StoredKey> keys = new LinkedHashMap<>();
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket sessionSocket;
    private DatagramSocket discoverySocket;
    private ExecutorService executor;

    /**
     * @param pin    the PIN this computer shows and accepts
     * @param logins the e-mail accounts of this computer; a phone is answered when it shares one
     */
    public DesktopSyncPeer(String pin, String... logins) {
        this.pin = pin;
        this.logins = Arrays.asList(logins);
    }

    /**
     * Arguments: pin login[,login...] [armored key file...]. Announces itself once at start.
     */
    public static void main(String[] args) throws Exception {
        DesktopSyncPeer peer = new DesktopSyncPeer(args[0], args[1].split(","));
        for (int i = 2; i < args.length; i++) {
            peer.addKey(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
        }
        peer.start(true);
        peer.announce();
        System.out.println("Desktop sync stand-in: discovery udp/" + DISCOVERY_PORT + ", sessions tcp "
                + ADDRESS + ":" + SESSION_PORT + ", " + peer.keys.size() + " key(s), PIN " + args[0]);
    }

    /**
     * Opens the session port; with answerDiscovery also listens for phones on UDP 19001 (all
     * interfaces, address reuse on; leave it off when the phone side in the same process listens
     * there itself).
     */
    public synchronized void start(boolean answerDiscovery) throws IOException {
        executor = Executors.newCachedThreadPool();
        sessionSocket = new ServerSocket();
        sessionSocket.setReuseAddress(true);
        sessionSocket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), SESSION_PORT));
        executor.submit(this::acceptSessions);
        if (answerDiscovery) {
            discoverySocket = new DatagramSocket(null);
            discoverySocket.setReuseAddress(true);
            discoverySocket.setBroadcast(true);
            discoverySocket.bind(new InetSocketAddress(DISCOVERY_PORT));
            executor.submit(this::answerPhones);
        }
    }

    public synchronized void stop() {
        try {
            if (sessionSocket != null) {
                sessionSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (discoverySocket != null) {
            discoverySocket.close();
        }
        for (Socket session : sessions) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                // A socket closed under a blocked accept or receive is released by that thread.
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sessionSocket = null;
        discoverySocket = null;
    }

    /** Sends this computer's discovery datagram to 127.0.0.1:19001. */
    public void announce() throws IOException {
        sendAnnouncement(InetAddress.getByName(ADDRESS));
    }

    /** Adds an armored key ring (public block, optionally followed by the private one). */
    public synchronized String addKey(String armored) throws IOException, PGPException {
        PGPPublicKey master = null;
        boolean hasPrivate = false;
        List<String> blocks = new ArrayList<>();
        Matcher block = ARMOR_BLOCK.matcher(armored);
        while (block.find()) {
            blocks.add(block.group());
        }
        if (blocks.isEmpty()) {
            blocks.add(armored);
        }
        for (String text : blocks) {
            InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            PGPObjectFactory factory = new PGPObjectFactory(in, new JcaKeyFingerprintCalculator());
            for (Object object; (object = factory.nextObject()) != null; ) {
                PGPPublicKey key;
                if (object instanceof PGPSecretKeyRing) {
                    key = ((PGPSecretKeyRing) object).getPublicKey();
                    hasPrivate = true;
                } else if (object instanceof PGPPublicKeyRing) {
                    key = ((PGPPublicKeyRing) object).getPublicKey();
                } else {
                    continue;
                }
                if (master == null) {
                    master = key;
                } else if (master.getKeyID() != key.getKeyID()) {
                    throw new PGPException("More than one key in the text");
                }
            }
        }
        if (master == null) {
            throw new PGPException("No key in the text");
        }
        String keyId = String.format("%016X", master.getKeyID());
        StoredKey old = keys.get(keyId);
        if (old != null && old.hasPrivate && !hasPrivate) {
            // A public-only copy does not replace a stored private key.
            return keyId;
        }
        Iterator<String> userIds = master.getUserIDs();
        keys.put(keyId, new StoredKey(armored,
                userIds.hasNext() ? userIds.next() : "", true, hasPrivate, master.getBitStrength()));
        return keyId;
    }

    /** The armored key ring stored under keyId, or null. */
    public synchronized String getKey(String keyId) {
        StoredKey key = keys.get(keyId);
        return key == null ? null : key.armored;
    }

    private void acceptSessions() {
        ServerSocket server = sessionSocket;
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.submit(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        boolean pinConfirmed = false;
        sessions.add(socket);
        try {
            // The phone reads the stream header before it writes its own.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            while (true) {
                JsonObject request;
                String command;
                try {
                    request = new JsonParser().parse((String) in.readObject()).getAsJsonObject();
                    command = request.get("command").getAsString();
                } catch (RuntimeException e) {
                    reply(out, "error", "Malformed request");
                    continue;
                }
                JsonElement data = request.get("data");
                if ("pin".equals(command)) {
                    pinConfirmed = data != null && !data.isJsonNull() && pin.equals(data.getAsString());
                    reply(out, "pin", pinConfirmed ? "ok" : "Wrong PIN");
                } else if (!pinConfirmed) {
                    reply(out, "error", "PIN not confirmed");
                } else if ("getKeyInfo".equals(command)) {
                    reply(out, "getKeyInfo", keyInfos());
                } else if ("getKey".equals(command)) {
                    String key = data == null || data.isJsonNull() ? null : getKey(data.getAsString());
                    if (key == null) {
                        reply(out, "error", "No key " + data);
                    } else {
                        reply(out, "getKey", key);
                    }
                } else if ("saveKey".equals(command)) {
                    String result;
                    try {
                        addKey(data == null || data.isJsonNull() ? "" : data.getAsString());
                        result = "ok";
                    } catch (IOException | PGPException | RuntimeException e) {
                        result = "Key not saved: " + e.getMessage();
                    }
                    reply(out, "saveKey", result);
                } else {
                    reply(out, "error", "Unknown command " + command);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // The phone closed the session.
        } finally {
            sessions.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized JsonArray keyInfos() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, StoredKey> entry : keys.entrySet()) {
            JsonObject info = new JsonObject();
            info.addProperty("keyId", entry.getKey());
            info.addProperty("userId", entry.getValue().userId);
            info.addProperty("hasPublic", entry.getValue().hasPublic);
            info.addProperty("hasPrivate", entry.getValue().hasPrivate);
            info.addProperty("bitrate", entry.getValue().bitrate);
            list.add(info);
        }
        return list;
    }

    private static void reply(ObjectOutputStream out, String result, Object data) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("result", result);
        if (data instanceof JsonElement) {
            message.add("data", (JsonElement) data);
        } else {
            message.addProperty("data", String.valueOf(data));
        }
        out.writeObject(message.toString());
        out.flush();
    }

    private void answerPhones() {
        DatagramSocket socket = discoverySocket;
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JsonObject message = new JsonParser().parse(
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"phone".equals(message.get("deviceType").getAsString()) || !sharesLogin(message.getAsJsonArray("login"))) {
                    continue;
                }
                JsonElement address = message.get("address");
                sendAnnouncement(address != null ? InetAddress.getByName(address.getAsString()) : packet.getAddress());
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not a discovery datagram
            }
        }
    }

    private boolean sharesLogin(JsonArray phoneLogins) {
        for (JsonElement login : phoneLogins) {
            for (String own : logins) {
                if (own.toLowerCase(Locale.ROOT).equals(login.getAsString().trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendAnnouncement(InetAddress target) throws IOException {
        JsonObject message = new JsonObject();
        JsonArray login = new JsonArray();
        for (String own : logins) {
            login.add(own);
        }
        message.add("login", login);
        message.addProperty("deviceType", "computer");
        message.addProperty("address", ADDRESS);
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, target, DISCOVERY_PORT));
        }
    }
}
