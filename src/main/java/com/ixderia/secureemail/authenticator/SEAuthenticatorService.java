package com.ixderia.secureemail.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An {@link Service Service} for the {@link AccountAuthenticator AccountAuthenticator}. Instantiates the AccountAuthenticator and returns its binder.
 */
public class SEAuthenticatorService extends Service
{
	/**
	 * Each bind makes a new authenticator and hands back its binder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		return authenticator.getIBinder();
	}
}
