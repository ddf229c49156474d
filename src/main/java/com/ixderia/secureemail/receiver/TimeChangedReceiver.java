/*
 * On any broadcast it receives, refreshes the stored time in AppSettings, but only when
 * AppSettings reports that an update is needed.
 */
package com.ixderia.secureemail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixderia.secureemail.database.AppSettings;

public class TimeChangedReceiver extends BroadcastReceiver
{

	@Override
    public void onReceive(Context context, Intent intent)
    {
        if(AppSettings.needsTimeUpdate()) AppSettings.updateTime();
    }
}
