/*
 * Builds and shows the alert raised when some recipients' keys cannot be used. The message and the
 * set of buttons depend on validKeyCount and on the app setting that allows unencrypted sending.
 * Every choice is routed to one AlertDialogClickListener: Send encrypted goes to onNeutralClick,
 * Send unencrypted to onPositiveClick, Cancel to onNegativeClick and a dialog cancel to onCancel.
 */
package com.ixderia.secureemail.keydialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.util.List;

public class KeyErrorDialog {

	public static void showKeyErrorDialog(Context context, List<String> keyErrors,
	int validKeyCount, AlertDialogClickListener listener) {
		boolean allowUnencrypted = AppSettings.isUnencryptedSendAllowed();
		boolean someKey = validKeyCount > 0;

		context.setTheme(SecureEmailApplication.getK9ThemeResourceId(true));

		StringBuilder message = new StringBuilder();
		if (someKey) {
			message.append(context.getString(R.string.no_some_keys_error));
		} else {
			// With no valid keys and unencrypted sending turned off, the message says the mail
			// cannot be sent, and below only Cancel is offered.
			int stringRes = allowUnencrypted ? R.string.no_keys_error : R.string.no_keys_error_cannot_send;
			message.append(context.getString(stringRes));
		}
		message.append("\n\n").append(buildKeyList(keyErrors));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message.toString());
		builder.setTitle(R.string.no_keys_error_title);

		if (someKey) {
			builder.setNeutralButton(R.string.send_encrypted, SendEncryptedClickListener.create(listener));
		}

		if (allowUnencrypted) {
			builder.setPositiveButton(R.string.send_unencrypted, SendUnencryptedClickListener.create(listener));
		}

		builder.setNegativeButton(R.string.cancel, KeyErrorCancelClickListener.create(listener));
		builder.setOnCancelListener(KeyErrorCancelListener.create(listener));

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	private static String buildKeyList(List<String> keyErrors) {
		StringBuilder message = new StringBuilder();
		for (String error : keyErrors) {
			// Each error gets a three-space indent and its own line; an empty list adds nothing
			// after the blank line.
			message.append("   ").append(error).append("\n");
		}

		return message.toString();
	}
}
