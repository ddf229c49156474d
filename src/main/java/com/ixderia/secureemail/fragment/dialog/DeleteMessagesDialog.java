package com.ixderia.secureemail.fragment.dialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * Asks how to delete messages: positive moves them to Deleted Items, negative deletes them for
 * good, and neutral closes the dialog without deleting.
 */
public class DeleteMessagesDialog extends ThreeButtonDialog {

    public DeleteMessagesDialog() {
        super(R.string.delete_message, R.string.selected_messages_will_be_deleted_continue_,
                R.string.delete_action, R.string.rule_action_permanent_delete, R.string.cancel);
    }

    public static DeleteMessagesDialog newInstance(AlertDialogClickListener listener) {
        return withListener(new DeleteMessagesDialog(), listener);
    }
}
