/*
 * Hosts one SyncAdapter per process: onCreate builds it once under a static lock, and onBind
 * returns its binder to the sync framework.
 */
package com.ixderia.secureemail.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hosts the sync adapter and returns its binder.
 */
public class SESyncService extends Service
{
	private static final Object lock = new Object();
	private static SyncAdapter syncAdapter = null;

	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (syncAdapter == null)
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// onCreate runs before onBind in a service's lifecycle, so syncAdapter is set here.
		return syncAdapter.getSyncAdapterBinder();
	}
}
