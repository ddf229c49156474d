/*
 * Maps the Send button of the key warning dialog to the listener's onPositiveClick; the button
 * index passed by the dialog is ignored.
 */
package com.ixderia.secureemail.keydialog;

import android.content.DialogInterface;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

final class SendClickListener implements DialogInterface.OnClickListener {
	private final AlertDialogClickListener listener;

	private SendClickListener(AlertDialogClickListener listener) {
		this.listener = listener;
	}

	public static DialogInterface.OnClickListener create(AlertDialogClickListener listener) {
		return new SendClickListener(listener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.onPositiveClick();
	}
}
