package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog with a message and an optional title. Not cancelable unless asked
 * for, so the task that opened it also closes it.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";

    public static ProgressDialogFragment newInstance(int message, int title) {
        return newInstance(message, title, false);
    }

    /**
     * A title of 0 shows none. The values are kept in the arguments, so a re-created dialog shows
     * the same text.
     */
    public static ProgressDialogFragment newInstance(int message, int title, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_KEY, message);
        args.putInt(TITLE_KEY, title);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        int message = getArguments().getInt(MESSAGE_KEY);
        if (message != 0) {
            dialog.setMessage(getString(message));
        }
        int title = getArguments().getInt(TITLE_KEY);
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
