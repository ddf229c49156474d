package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

/**
 * A cancelable alert with positive, negative and neutral buttons; the subclass names the title,
 * the message and the three captions.
 */
public abstract class ThreeButtonDialog extends SimpleAlertDialog {

    private final int[] texts;

    /** Title, message, then the positive, negative and neutral captions. */
    ThreeButtonDialog(int... texts) {
        this.texts = texts;
    }

    @Override
    protected Bundle createProperties() {
        Bundle args = super.createProperties();
        args.putBoolean(ArgKeys.CANCELABLE.name(), true);
        args.putInt(ArgKeys.DIALOG_TITLE.name(), texts[0]);
        args.putInt(ArgKeys.DIALOG_MESSAGE.name(), texts[1]);
        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), texts[2]);
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), texts[3]);
        args.putBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name(), true);
        args.putInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name(), texts[4]);
        return args;
    }

    static <T extends ThreeButtonDialog> T withListener(T dialog, AlertDialogClickListener listener) {
        dialog.clickListener = listener;
        return dialog;
    }
}
