/*
 * Maps the Send unencrypted button of the key error dialog to onPositiveClick, the same callback
 * that SendClickListener uses, so this call alone does not show the listener which dialog's
 * positive button was pressed.
 */
package com.ixderia.secureemail.keydialog;

import android.content.DialogInterface;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

final class SendUnencryptedClickListener implements DialogInterface.OnClickListener {
	private final AlertDialogClickListener listener;

	private SendUnencryptedClickListener(AlertDialogClickListener listener) {
		this.listener = listener;
	}

	public static DialogInterface.OnClickListener create(AlertDialogClickListener listener) {
		return new SendUnencryptedClickListener(listener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.onPositiveClick();
	}
}
