/*
 * Exposes the export service to bound clients through IBackupService: backup runs a full ASCII zip
 * export into the given path, and the two message getters return the text the last export left on
 * the service.
 */
package com.ixderia.secureemail.service;

import android.os.RemoteException;

import com.ixderia.backup.IBackupService;

class BackupBinder extends IBackupService.Stub {
	final ExportKeysAndSettingsService service;
	
	BackupBinder(final ExportKeysAndSettingsService service) {
		super();

		this.service = service;
	}
	
	@Override
	public int backup(String cloudFolder) throws RemoteException {
		try {
			return service.exportAllAsciiZip(cloudFolder);
		} finally {
			// stopSelf runs whether the export returns or throws.
			service.stopSelf();
		}
	}

	@Override
	public int restore(String cloudFolder) throws RemoteException {
		return 0;
	}

	@Override
	public String getErrorMessage() throws RemoteException {
		return service.mErrorSring;
	}

	@Override
	public String getInfoMessage() throws RemoteException {
		return service.mInfoString;
	}	
	
}
