package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * Asks how to delete messages: positive moves them to Deleted Items, negative deletes them for
 * good, and neutral closes the dialog without deleting.
 */
public class DeleteMessagesDialog extends SimpleAlertDialog {

    public static DeleteMessagesDialog newInstance(AlertDialogClickListener listener) {
        DeleteMessagesDialog dialog = new DeleteMessagesDialog();
        dialog.clickListener = listener;
        return dialog;
    }

    @Override
    protected Bundle createProperties() {
        Bundle args = super.createProperties();
        args.putBoolean(ArgKeys.CANCELABLE.name(), true);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.delete_message);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), R.string.selected_messages_will_be_deleted_continue_);
        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.delete_action);
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.rule_action_permanent_delete);
        args.putBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name(), true);
        args.putInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name(), R.string.cancel);
        return args;
    }
}
