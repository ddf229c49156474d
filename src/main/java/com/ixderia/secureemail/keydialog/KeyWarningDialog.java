/*
 * Shows a confirmation, before a message is sent, that lists recipients' keys that are expired or
 * not trusted. Send goes to onPositiveClick, Cancel to onNegativeClick and a dialog cancel to
 * onCancel, all on the same listener.
 */
package com.ixderia.secureemail.keydialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.util.List;

public class KeyWarningDialog {

	public static void showKeyWarning(Context context, List<String> expiredKeys, List<String> untrustedKeys,	AlertDialogClickListener listener) {
		context.setTheme(SecureEmailApplication.getK9ThemeResourceId(true));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(buildWarningMessage(context, expiredKeys, untrustedKeys));
		builder.setTitle(R.string.alert_keys_warning_title);
		builder.setPositiveButton(R.string.send, SendClickListener.create(listener));
		builder.setNegativeButton(R.string.cancel, CancelClickListener.create(listener));
		builder.setOnCancelListener(DismissCancelListener.create(listener));

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * The intro is followed by one section for each non-empty list. With one expired key "A" and
	 * no untrusted keys, the text is the intro, two blank lines, the expired heading, a blank line
	 * and "— A". Both lists must be non-null.
	 */
	private static String buildWarningMessage(Context context, List<String> expiredKeys, List<String> notTrustedKeys) {
		StringBuilder message = new StringBuilder();
		message.append(context.getString(R.string.alert_keys_warning_message)).append("\n\n");

		if (!expiredKeys.isEmpty()) {
			message.append("\n").append(context.getString(R.string.alert_keys_warning_expired)).append("\n").append("\n");
			for (String key : expiredKeys) {
				message.append("— ").append(key).append("\n");
			}
		}

		if (!notTrustedKeys.isEmpty()) {
			message.append("\n").append(context.getString(R.string.alert_keys_warning_not_trusted)).append("\n").append("\n");
			for (String key : notTrustedKeys) {
				message.append("— ").append(key).append("\n");
			}
		}

		return message.toString();
	}
}
