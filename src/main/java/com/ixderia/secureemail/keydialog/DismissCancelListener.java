/*
 * Forwards a cancellation of the key warning dialog, such as the back key, to the listener's
 * onCancel, which keeps it apart from the Cancel button's onNegativeClick.
 */
package com.ixderia.secureemail.keydialog;

import android.content.DialogInterface;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	private final AlertDialogClickListener listener;

	private DismissCancelListener(AlertDialogClickListener listener) {
		this.listener = listener;
	}

	public static DialogInterface.OnCancelListener create(AlertDialogClickListener listener) {
		return new DismissCancelListener(listener);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		listener.onCancel();
	}
}
