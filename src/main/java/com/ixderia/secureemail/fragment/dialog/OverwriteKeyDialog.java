package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * Asks whether an existing key pair should be overwritten by creating a new one.
 */
public class OverwriteKeyDialog extends SimpleAlertDialog {

    /**
     * Creates new instance of the overwrite key dialog.
     *
     * @param clickListener - listener, that will respond to the selection
     * @return - dialog object
     */
    public static OverwriteKeyDialog newInstance(final AlertDialogClickListener clickListener) {
        final OverwriteKeyDialog dialog = new OverwriteKeyDialog();
        // The listener is stored before the dialog is shown, so it is in place for the first
        // choice.
        dialog.clickListener = clickListener;

        return dialog;
    }

    @Override
    protected Bundle createProperties() {
        // Keeps the superclass buttons and cancelability. It only relabels the negative button as
        // Cancel and sets the key-overwrite title and message.
        final Bundle args = super.createProperties();

        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.cancel);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.create_key);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), R.string.you_already_have_a_keypair_create);
        return args;
    }
}
