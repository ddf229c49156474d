/*
 * Bound Android service that holds one socket connection to a sync peer, runs network work on a
 * two-thread pool and delivers results to one DataSyncListener on the main thread. connect
 * registers the broadcast receiver and starts the connector task; PIN, key-info, get-key and
 * save-key requests are each submitted as separate tasks that share the socket, streams and flags
 * kept here, with writes serialized by a lock. Results and errors are posted through a main-looper
 * Handler, and onUnbind clears the listener so later results can find it null.
 */
package com.ixderia.secureemailsync.network;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.service.BaseService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.SyncNotifications;
import com.ixderia.secureemailsync.gpg.KeyInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Data synchronization service
 */
public class DataSyncService extends BaseService {

    /**
     * Guards writes so the two pool threads never interleave objects on the output stream.
     */
    private final Object lock = new Object();
    private LocalBinder binder = new LocalBinder();
    /**
     * Posts notifier tasks to the main thread, where listener callbacks run.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared with the package's tasks and ConnectionReceiver; closeStreams nulls these, and
     * connect reuses a session only while both streams are non-null.
     */
    Socket socket;
    ObjectOutputStream outputStream;
    ObjectInputStream inputStream;
    boolean connected = false;

    DataSyncListener listener;
    String address;

    /**
     * Set by requestKey and saveKey before their task is queued; it lives on the service, so a
     * newer call overwrites it for any task still running.
     */
    boolean reconnecting = false;
    /**
     * Two threads let a request task run alongside the connector task.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared so that notifiers running after unbinding skip the callback instead of reaching
        // a stale listener.
        listener = null;
        return super.onUnbind(intent);
    }

    private Runnable readTask = new ServiceConnector(this);
    private BroadcastReceiver receiver = new ConnectionReceiver(this);

    @Override
    public void onDestroy() {
        // The receiver is removed first so no broadcast calls handleError2 during teardown, and
        // the close task is queued before shutdown, which still runs tasks already submitted.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        SyncNotifications.cancelSyncFoundNotification();
        executor.submit(new DisconnectTask(this));
        executor.shutdown();
        super.onDestroy();
    }

    public void connect(DataSyncListener listener, String address) {
        this.listener = listener;
        // Same address with both streams open reuses the session: if connected is set, key info is
        // fetched again, otherwise the PIN is asked for again.
        if (address.equals(this.address)
                && inputStream != null && outputStream != null) {
            if (connected) {
                reconnect();
            } else {
                notifyPinRequested();
            }
        } else {
            this.address = address;
            IntentFilter intentFilter = new IntentFilter(AppEvent.SECUREEMAIL_NOTIFICATIONS_CLOSED.name());
            intentFilter.addAction(AppEvent.SECUREEMAIL_KEYS_SYNC_CLOSED.name());
            intentFilter.addAction(AppEvent.SECUREEMAIL_WIFI_DISCONNECTED.name());
            // Unregistering first prevents a second registration of the same receiver when connect
            // switches to a new address.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
            SyncNotifications.showSyncProgressNotification(this.address);
            executor.submit(readTask);
        }
    }

    public void sendCommand(String pin) {
        executor.submit(new PinRequest(this, pin));
    }

    public void reconnect() {
        executor.submit(new GetKeyInfoRequest(this));
    }

    public void requestKey(String request, boolean reconnect) {
        this.reconnecting = reconnect;
        executor.submit(new GetKeyRequest(this, request));
    }

    public void saveKey(String request, boolean reconnect) {
        this.reconnecting = reconnect;
        executor.submit(new SaveKeyRequest(this, request));
    }

    /**
     * Closes input, output and socket in that order, nulling each even when its close throws, so a
     * second call does nothing and connect will not reuse a half-closed session.
     */
    public void closeStreams() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    public class LocalBinder extends Binder {
        public DataSyncService getService() {
            return DataSyncService.this;
        }
    }

    /**
     * Throws NullPointerException once closeStreams has nulled the stream, so callers must handle
     * any exception from the write.
     */
    final void writeMessage(String msg) throws Exception {
        synchronized (lock) {
            outputStream.writeObject(msg);
        }
    }

    void handleError2(Exception e) {
        AppLogger.logError(e);
        // The true flag marks the error as fatal for the listener before the service stops itself.
        notifyError(getString(R.string.connection_lost), true);
        stopSelf();
    }

    /**
     * Entries that throw JSONException are skipped, so the list can be shorter than the array, and
     * each key kept is marked as placed on the computer.
     */
    ArrayList<KeyInfo> parseKeyInfos(JSONArray array) {
        ArrayList<KeyInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                KeyInfo k = KeyInfo.fromJson(array.getJSONObject(i));
                k.setPlacement(KeyInfo.Placement.computer);
                list.add(k);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Each notify method wraps its arguments in a notifier posted to the main thread, so pool
     * threads never call the listener directly.
     */
    public void notifyPinCheck(final boolean success, final String error) {
        handler.post(new PinResultNotifier(this, success, error));
    }

    public void notifyGetKeyResult(final String key, final boolean reconnect) {
        handler.post(new GetKeyResultNotifier(this, key, reconnect));
    }

    public void notifyError(final String message, final boolean infinite) {
        handler.post(new ErrorNotifier(this, message, infinite));
    }

    public void notifySaveKeyResult(final boolean success, final boolean reconnect) {
        handler.post(new SaveKeyNotifier(this, success, reconnect));
    }

    public void notifyKeyInfoResult(final ArrayList<KeyInfo> keyInfos) {
        handler.post(new KeyInfoNotifier(this, keyInfos));
    }

    final void notifyPinRequested() {
        handler.post(new PinRequestNotifier(this));
    }


}
