/*
 * Single-button, non-cancelable notification whose title and message are stored on the instance by
 * the factory methods and written into the dialog properties when createProperties runs.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

public class NotificationDialog extends SimpleAlertDialog {
    private String mMessage;
    private Integer mMessageResourse;
    private Integer mTitleResourse;

    public static NotificationDialog newError(final Integer messageResource, final String message,
            final AlertDialogClickListener listener) {
        // Uses a fixed error title; either message argument may be null.
        return NotificationDialog.newCustom(R.string.error, messageResource, message, listener);
    }

    public static NotificationDialog newCustom(final Integer titleResource, final Integer messageResource, final String message,
            final AlertDialogClickListener clickListener) {
        final NotificationDialog notificationDialog = new NotificationDialog();
        // Fields are set directly on the new instance and read only later, in createProperties.
        notificationDialog.clickListener = clickListener;
        notificationDialog.mMessage = message;
        notificationDialog.mMessageResourse = messageResource;
        notificationDialog.mTitleResourse = titleResource;

        return notificationDialog;
    }

    @Override
    protected Bundle createProperties() {
        final Bundle args = super.createProperties();

        args.putBoolean(ArgKeys.CANCELABLE.name(), false);

        args.putBoolean(ArgKeys.HAS_POSITIVE_BUTTON.name(), true);
        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.ok);

        args.putBoolean(ArgKeys.HAS_NEGATIVE_BUTTON.name(), false);
        args.putBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name(), false);

        // titleResource must be non-null, since unboxing a null Integer for putInt throws
        // NullPointerException.
        args.putInt(ArgKeys.DIALOG_TITLE.name(), mTitleResourse);
        // Each message part is added only when non-null, so an absent part leaves its key unset;
        // passing both sets both keys.
        if (mMessage != null) {
            args.putString(ArgKeys.DIALOG_MESSAGE_STRING.name(), mMessage);
        }
        if (mMessageResourse != null) {
            args.putInt(ArgKeys.DIALOG_MESSAGE.name(), mMessageResourse);
        }
        return args;
    }
}
