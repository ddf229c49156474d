package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * Offered when the account has no key: positive creates a key, neutral imports keys from a file,
 * negative and cancel leave it without one.
 */
public class CreateKeyDialog extends SimpleAlertDialog {

    public static CreateKeyDialog newInstance(AlertDialogClickListener listener) {
        CreateKeyDialog dialog = new CreateKeyDialog();
        dialog.clickListener = listener;
        return dialog;
    }

    @Override
    protected Bundle createProperties() {
        Bundle args = super.createProperties();
        args.putBoolean(ArgKeys.CANCELABLE.name(), true);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.import_or_create_key);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), R.string.account_does_not_have_key);
        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.create_key);
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.cancel);
        args.putBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name(), true);
        args.putInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name(), R.string.import_key);
        return args;
    }
}
