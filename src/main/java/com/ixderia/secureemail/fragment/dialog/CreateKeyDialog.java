package com.ixderia.secureemail.fragment.dialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * Offered when the account has no key: positive creates a key, neutral imports keys from a file,
 * negative and cancel leave it without one.
 */
public class CreateKeyDialog extends ThreeButtonDialog {

    public CreateKeyDialog() {
        super(R.string.import_or_create_key, R.string.account_does_not_have_key, R.string.create_key,
                R.string.cancel, R.string.import_key);
    }

    public static CreateKeyDialog newInstance(AlertDialogClickListener listener) {
        return withListener(new CreateKeyDialog(), listener);
    }
}
