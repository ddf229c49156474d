/*
 * Listens for UDP broadcasts from computers offering sync and, when one names the email address of
 * a configured account, shows a notification carrying the sender's address. A single-thread
 * executor runs the DatagramListener, and the static running flag keeps startSync from starting
 * the service again while a listener is active. Listening ends when the computer-sync setting is
 * off, on an I/O or JSON error, or when the socket cannot be created, and the flag is then
 * cleared.
 */
package com.ixderia.secureemailsync.network;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixderia.secureemail.activity.SyncActivity;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.SyncNotifications;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computer sync broadcast listening service
 */
public class SyncService extends Service {

  /**
   * Static so startSync can read it without an instance; only the listener thread sets and clears
   * it.
   */
  private static boolean running = false;
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start command queues another listener, and the single thread runs them one after
    // another.
    executor.submit(new DatagramListener());
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  @SuppressLint("DefaultLocale")
  private Account findAccount(JSONArray jsonArray) {
    try {
      for(int i = 0; i < jsonArray.length(); i++) {
        for (Account account : Preferences.getPreferences(this).getAccounts()) {
          if (jsonArray.getString(i).toLowerCase().equals(account.getEmail().toLowerCase()))
            return account;
        }
      }
    } catch (JSONException e) {
      AppLogger.logError(e);
    }
    return null;
  }

  public static void startSync(Context context) {
    if(!running)
      context.startService(new Intent(context, SyncService.class));
  }


  private class DatagramListener implements Runnable {

    private DatagramSocket socket;

    @Override
    public void run() {
      running = true;
      try {
        // Binds UDP port 19001 and enables broadcast on the socket.
        socket = new DatagramSocket(19001);
        socket.setBroadcast(true);
      } catch (SocketException e) {
        AppLogger.logError(e);
        // The socket stays null only when the constructor throws, so the listener gives up; a
        // failure in setBroadcast alone keeps the bound socket.
        if (socket == null) {
          running = false;
          return;
        }
      }
      try {
        // receive blocks, so the setting is checked again after it returns, and a datagram
        // arriving after sync is disabled is ignored.
        while (running && SecureEmailApplication.getComputerSync()) {
          byte[] buffer = new byte[2048];
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          if (!SecureEmailApplication.getComputerSync()) break;
          StringBuilder sb = new StringBuilder();
          // The buffer is new on every pass, so bytes past the packet's length are zero and
          // dropped, along with any zero inside the data; each other byte becomes one char.
          for (byte b : packet.getData())
            if (b != 0) sb.append((char) b);
          JSONObject jo;
          try {
            jo = new JSONObject(sb.toString());
          } catch (JSONException e) {
            AppLogger.logError(e);
            // Malformed datagrams are logged and skipped without stopping the loop.
            continue;
          }
          // Only messages with login, deviceType and address, and a deviceType of exactly
          // "computer", go further.
          if ((!jo.has(Protocol.Key.login.name()) || !jo.has(Protocol.Key.deviceType.name())
              || !jo.has(Protocol.Key.address.name())) ||
              !jo.getString(Protocol.Key.deviceType.name()).equals("computer")) continue;
          Account account = findAccount(jo.getJSONArray(Protocol.Key.login.name()));
          // No notification while SyncActivity reports a sync in progress or when no account
          // matches.
          if (!SyncActivity.isSyncing && account != null)
            SyncNotifications.showSyncFoundNotification(jo.getString(Protocol.Key.address.name()), account);
        }
      } catch (IOException e) {
        AppLogger.logError(e);
      } catch (JSONException e) {
        AppLogger.logError(e);
      } finally {
        // Closes the socket on every exit from the loop, errors included.
        socket.close();
      }
      running = false;
    }
  }
}
