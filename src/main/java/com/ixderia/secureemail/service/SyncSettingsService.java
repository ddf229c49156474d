/*
 * Runs AppSettings.syncSettings in the background each time the service is started. Each start
 * queues one runnable on a single-thread executor, so syncs run one after another in start order,
 * and each runnable stops its own startId when it is done. onDestroy shuts the executor down, so
 * no new runnables are accepted after that.
 */
package com.ixderia.secureemail.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixderia.secureemail.database.AppSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncSettingsService extends Service {
    private ExecutorService mExecutorService;

    public SyncSettingsService() {
        // Created in the constructor, so one executor serves this service instance for its whole
        // life.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public static void startSync(Context context) {
        Intent intent = new Intent(context, SyncSettingsService.class);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mExecutorService.execute(new SyncSettingsRunnable(startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutorService.shutdown();
        super.onDestroy();
    }

    private class SyncSettingsRunnable implements Runnable {
        private int startId;

        public SyncSettingsRunnable(int startId) {
            this.startId = startId;
        }

        @Override
        public void run() {
            AppSettings.syncSettings();
            stopSelf(startId);
        }
    }

}
