/*
 * Maps the Send encrypted button of the key error dialog to the listener's onNeutralClick, since
 * that dialog places this button in the neutral slot and adds it only when some keys are valid.
 */
package com.ixderia.secureemail.keydialog;

import android.content.DialogInterface;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

final class SendEncryptedClickListener implements DialogInterface.OnClickListener {
	private final AlertDialogClickListener listener;

	private SendEncryptedClickListener(AlertDialogClickListener listener) {
		this.listener = listener;
	}

	public static DialogInterface.OnClickListener create(AlertDialogClickListener listener) {
		return new SendEncryptedClickListener(listener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.onNeutralClick();
	}
}
