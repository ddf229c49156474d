/*
 * Starts a settings sync with the application context whenever any broadcast this receiver is
 * registered for arrives; the intent's action is not checked.
 */
package com.ixderia.secureemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.service.SyncSettingsService;

public class SettingsUpdates extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Context app = context.getApplicationContext();
        SyncSettingsService.startSync(app);
    }
}
