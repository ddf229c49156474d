// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.io.Streams;

/**
 * The mail store that takes the place of the server. Folder: system property "exchange.store.dir"
 * (default: java.io.tmpdir/exchange-store); one subfolder per EWS URL (host + path), and in it per
 * user "<user>.box" (the serialized Box, rewritten after each change), "<user>.att/" (attachment
 * contents) and optionally "<user>.photo" (the user photo returned by getUserPhoto).
 * All access goes through LOCK; boxes are cached and re-read when their file changed on disk.
 * Public only for setPassword, which the account service stand-in calls.
 */
public final class Store {
    static final Object LOCK = new Object();
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final Map<String, Box> boxes = new HashMap<>();
    private static final Map<String, Subscriber> subscribers = new HashMap<>();

    private Store() {
    }

    private static File root() {
        String dir = System.getProperty("exchange.store.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "exchange-store");
    }

    private static String safe(String name) {
        String safe = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9._@-]", "_");
        return safe.startsWith(".") ? "_" + safe : safe;
    }

    static File sibling(File boxFile, String suffix) {
        String path = boxFile.getPath();
        return new File(path.substring(0, path.length() - ".box".length()) + suffix);
    }

    /** The mailbox of a URL and user; made at the first connect with that password. */
    static Box open(String url, String user, String password) throws ServiceException {
        if (url == null || url.trim().length() == 0) {
            throw new ServiceException("The server URL is not set.", "ErrorInternalServerError");
        }
        if (user == null || user.trim().length() == 0) {
            throw new ServiceException("Unauthorized", "");
        }
        String key = url.trim();
        try {
            URI uri = new URI(key);
            if (uri.getHost() != null) {
                key = uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
            }
        } catch (URISyntaxException e) {
            // not a URL: the text itself names the store
        }
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        File file = new File(new File(root(), safe(key)), safe(user.trim()) + ".box");
        Box box = load(file);
        if (box == null) {
            // Any user name without a box gets a new one here, whereas an Exchange server rejects
            // an account it does not have.
            box = new Box(user.trim(), password);
            box.file = file;
            save(box);
        } else if (!box.checkPassword(password)) {
            throw new ServiceException("Unauthorized", "");
        }
        return box;
    }

    static Box load(File file) throws ServiceException {
        String key = file.getAbsolutePath();
        Box box = boxes.get(key);
        if (!file.exists()) {
            boxes.remove(key);
            return null;
        }
        if (box != null && box.stamp == file.lastModified()) {
            return box;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                box = (Box) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new ServiceException("The mailbox could not be read: " + e, "ErrorInternalServerError");
        }
        box.file = file;
        box.stamp = file.lastModified();
        boxes.put(key, box);
        return box;
    }

    static void save(Box box) throws ServiceException {
        try {
            box.file.getParentFile().mkdirs();
            File temp = new File(box.file.getPath() + ".tmp");
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeObject(box);
            } finally {
                out.close();
            }
            if (!temp.renameTo(box.file)) {
                throw new IOException("cannot replace " + box.file);
            }
        } catch (IOException e) {
            throw new ServiceException("The mailbox could not be saved: " + e, "ErrorInternalServerError");
        }
        box.stamp = box.file.lastModified();
        boxes.put(box.file.getAbsolutePath(), box);
        LOCK.notifyAll();
    }

    /** Gives the mailboxes of an e-mail address (or user name), under every URL, a new password. */
    public static void setPassword(String address, String password) throws ServiceException {
        synchronized (LOCK) {
            File[] dirs = root().listFiles();
            for (File dir : dirs != null ? dirs : new File[0]) {
                Box box = find(dir, address);
                if (box != null) {
                    box.setPassword(password);
                    save(box);
                }
            }
        }
    }

    /** Drops a box whose change failed half-way, so the next access reads the saved one. */
    static void discard(Box box) {
        boxes.remove(box.file.getAbsolutePath());
    }

    /** The mailbox of an e-mail address (or user name) in the same store, or null. */
    static Box find(File dir, String address) throws ServiceException {
        File[] files = address == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".box")) {
                    Box box = load(file);
                    if (box != null && (address.equalsIgnoreCase(box.address) || address.equalsIgnoreCase(box.user))) {
                        return box;
                    }
                }
            }
        }
        return null;
    }

    static byte[] userPhoto(Box box, String address) throws ServiceException {
        Box owner = find(box.file.getParentFile(), address);
        File photo = owner == null ? null : sibling(owner.file, ".photo");
        if (photo == null || !photo.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(photo);
            try {
                return Streams.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Value cannot be stored: " + e, e);
        }
    }

    static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            int bits = (data[i] & 0xff) << 16 | (n > 1 ? (data[i + 1] & 0xff) << 8 : 0)
                    | (n > 2 ? data[i + 2] & 0xff : 0);
            for (int j = 0; j < 4; j++) {
                sb.append(j <= n ? B64.charAt(bits >> (18 - 6 * j) & 63) : '=');
            }
        }
        return sb.toString();
    }

    static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = B64.indexOf(text.charAt(i));
            if (value < 0) {
                continue;
            }
            bits = bits << 6 | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count & 0xff);
                bits &= (1 << count) - 1;
            }
        }
        return out.toByteArray();
    }

    // Streaming notifications

    private static final class Subscriber {
        final File file;
        final Set<String> folderIds;
        long cursor;

        Subscriber(File file, Set<String> folderIds, long cursor) {
            this.file = file;
            this.folderIds = folderIds;
            this.cursor = cursor;
        }
    }

    static String subscribe(Box box, Subscription subscription) throws ServiceException {
        Set<String> folderIds = new HashSet<>();
        if (subscription.standardFolder != null) {
            folderIds.add(box.role(subscription.standardFolder));
        }
        if (subscription.folderIds != null) {
            for (FolderId id : subscription.folderIds) {
                folderIds.add(id.id);
            }
        }
        String id = Box.newId("S");
        subscribers.put(id, new Subscriber(box.file, folderIds, box.seq));
        return id;
    }

    static InputStream events(Box box, String subscriptionId, int minutes) throws ServiceException {
        Subscriber subscriber = subscribers.get(subscriptionId);
        if (subscriber == null || !subscriber.file.equals(box.file)) {
            throw new ServiceException("The specified subscription was not found.", "ErrorSubscriptionNotFound");
        }
        return new EventStream(subscriber, minutes);
    }

    /**
     * One line per response: "OK folderId..." (one id per new mail), "OK" as a heartbeat every
     * 55 s, "CLOSED" when the lifetime is over, then end of stream. close() from another thread
     * ends a waiting read with an IOException.
     */
    private static final class EventStream extends InputStream {
        private static final long HEARTBEAT = 55000;
        private final Subscriber subscriber;
        private final long end;
        private byte[] line = new byte[0];
        private int pos;
        private boolean closed;
        private boolean finished;

        EventStream(Subscriber subscriber, int minutes) {
            this.subscriber = subscriber;
            end = System.currentTimeMillis() + minutes * 60000L;
        }

        @Override
        public int read() throws IOException {
            synchronized (LOCK) {
                while (pos >= line.length) {
                    if (finished) {
                        return -1;
                    }
                    next();
                }
                return line[pos++] & 0xff;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int c = read();
            if (c == -1) {
                return -1;
            }
            buffer[offset] = (byte) c;
            int n = 1;
            synchronized (LOCK) {
                while (n < length && pos < line.length) {
                    buffer[offset + n++] = line[pos++];
                }
            }
            return n;
        }

        @Override
        public int available() {
            synchronized (LOCK) {
                return line.length - pos;
            }
        }

        @Override
        public void close() {
            synchronized (LOCK) {
                closed = true;
                subscribers.values().remove(subscriber);
                LOCK.notifyAll();
            }
        }

        /** Waits (LOCK held) for the next response line. */
        private void next() throws IOException {
            long beat = System.currentTimeMillis() + HEARTBEAT;
            while (true) {
                if (closed) {
                    throw new IOException("Stream closed");
                }
                Box box;
                try {
                    box = load(subscriber.file);
                } catch (ServiceException e) {
                    box = null;
                }
                StringBuilder sb = new StringBuilder(box == null ? "ERROR" : "OK");
                if (box != null) {
                    for (Box.Mark mark : box.newMail) {
                        if (mark.seq > subscriber.cursor && subscriber.folderIds.contains(mark.folderId)) {
                            sb.append(' ').append(mark.folderId);
                        }
                    }
                    subscriber.cursor = Math.max(subscriber.cursor, box.seq);
                }
                long now = System.currentTimeMillis();
                if (box == null || sb.length() > 2 || now >= beat || now >= end) {
                    if (box == null || (sb.length() == 2 && now >= end)) {
                        if (box != null) {
                            sb = new StringBuilder("CLOSED");
                        }
                        finished = true;
                        subscribers.values().remove(subscriber);
                    }
                    line = (sb + "\n").getBytes("UTF-8");
                    pos = 0;
                    return;
                }
                try {
                    LOCK.wait(Math.max(1, Math.min(2000, Math.min(beat, end) - now)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }
    }
}
