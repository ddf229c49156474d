/*
 * Adapts the Cancel button of the key error dialog to the listener's onNegativeClick. It behaves
 * the same as CancelClickListener but is a separate class used by that dialog.
 */
package com.ixderia.secureemail.keydialog;

import android.content.DialogInterface;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

final class KeyErrorCancelClickListener implements DialogInterface.OnClickListener {
	private final AlertDialogClickListener listener;

	private KeyErrorCancelClickListener(AlertDialogClickListener listener) {
		this.listener = listener;
	}

	public static DialogInterface.OnClickListener create(AlertDialogClickListener listener) {
		return new KeyErrorCancelClickListener(listener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.onNegativeClick();
	}
}
