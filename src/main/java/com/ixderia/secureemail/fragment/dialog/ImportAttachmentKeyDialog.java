/*
 * Configures the shared SimpleAlertDialog to ask about importing a key. createProperties adds a
 * cancel caption, an import-key title and a message to the base arguments. newInstance stores the
 * click listener in the inherited field.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

public class ImportAttachmentKeyDialog extends SimpleAlertDialog {
    public static ImportAttachmentKeyDialog newInstance(AlertDialogClickListener clickListener) {

        ImportAttachmentKeyDialog frag = new ImportAttachmentKeyDialog();
        frag.clickListener = clickListener;
        return frag;
    }
    @Override
    protected Bundle createProperties() {
        // Values put after the base call replace any the base set under the same keys.
        Bundle args = super.createProperties();
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.cancel);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.import_key);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), R.string.import_attached_key_message);
        return args;
    }
}
