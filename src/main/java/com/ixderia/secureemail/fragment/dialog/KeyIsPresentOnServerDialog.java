/*
 * Configures the shared SimpleAlertDialog to warn, under the create-key title, that a key already
 * exists on the server. The positive button reads "continue anyway", the negative offers key
 * import and the dialog is marked cancelable. newInstance stores the click listener in the
 * inherited field.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

public class KeyIsPresentOnServerDialog extends SimpleAlertDialog {
    public static KeyIsPresentOnServerDialog newInstance(AlertDialogClickListener clickListener) {

        KeyIsPresentOnServerDialog frag = new KeyIsPresentOnServerDialog();
        frag.clickListener = clickListener;
        return frag;
    }
    @Override
    protected Bundle createProperties() {
        Bundle args = super.createProperties();
        args.putBoolean(ArgKeys.CANCELABLE.name(), true);
        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.continue_anyway);
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.import_key);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.create_key);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), R.string.key_is_present_on_server);
        return args;
    }
}
