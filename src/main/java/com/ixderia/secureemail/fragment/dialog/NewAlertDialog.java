/*
 * Abstract base for alert dialogs whose title, message, buttons, captions and cancelability come
 * from a Bundle built by createProperties, which subclasses override to change the defaults.
 * onCreateDialog reads that Bundle to configure an AlertDialog.Builder. Each button click runs the
 * Action registered through the chainable setters, marks the dialog as answered and dismisses it.
 * A separate cancel Action runs only when the dialog is cancelled without any button having been
 * pressed.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixderia.secureemail.R;

public abstract class NewAlertDialog extends DialogFragment {

    /**
     * Set by every button handler so that onCancel can tell a cancel that follows a choice from a
     * plain cancel.
     */
    private boolean mSelected = false;

    private Action mPositiveAction;
    private Action mNegativeAction;
    private Action mNeutralAction;
    private Action mCancelAction;

    protected enum ArgKeys {
        CANCELABLE,
        HAS_POSITIVE_BUTTON,
        HAS_NEGATIVE_BUTTON,
        HAS_NEUTRAL_BUTTON,
        POSITIVE_BUTTON_CAPTION,
        NEGATIVE_BUTTON_CAPTION,
        NEUTRAL_BUTTON_CAPTION,
        DIALOG_TITLE,
        DIALOG_MESSAGE,
        DIALOG_MESSAGE_STRING
    }

    /**
     * Defaults are: not cancelable, positive and negative buttons captioned OK and No, a neutral
     * button hidden but captioned Cancel, a generic title and no message. Overrides typically call
     * this method and overwrite keys.
     */
    protected Bundle createProperties() {
        final Bundle args = new Bundle();

        args.putBoolean(ArgKeys.CANCELABLE.name(), false);

        args.putBoolean(ArgKeys.HAS_POSITIVE_BUTTON.name(), true);
        args.putBoolean(ArgKeys.HAS_NEGATIVE_BUTTON.name(), true);
        args.putBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name(), false);

        args.putInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.ok);
        args.putInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.no);
        args.putInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name(), R.string.cancel);

        args.putInt(ArgKeys.DIALOG_TITLE.name(), R.string.title);

        return args;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Properties are rebuilt by createProperties every time the dialog is created rather than
        // read from fragment arguments.
        final Bundle args = createProperties();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ArgKeys.DIALOG_TITLE.name()));

        // The resource text and the literal string are joined in that order with no separator;
        // when neither key is present, the message is empty.
        String message = "";

        if (args.containsKey(ArgKeys.DIALOG_MESSAGE.name())) {
            message += getResources().getString(args.getInt(ArgKeys.DIALOG_MESSAGE.name()));
        }

        if (args.containsKey(ArgKeys.DIALOG_MESSAGE_STRING.name())) {
            message += args.getString(ArgKeys.DIALOG_MESSAGE_STRING.name());
        }

        builder.setMessage(message);

        if (args.getBoolean(ArgKeys.HAS_POSITIVE_BUTTON.name())) {
            // A null action is allowed, in which case the button only marks the choice and
            // dismisses.
            builder.setPositiveButton(args.getInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name()), (dialog, which) -> {
                if (mPositiveAction != null) {
                    mPositiveAction.call();
                }

                mSelected = true;

                dismiss();
            });
        }

        if (args.getBoolean(ArgKeys.HAS_NEGATIVE_BUTTON.name())) {
            builder.setNegativeButton(args.getInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name()), (dialog, which) -> {
                if (mNegativeAction != null) {
                    mNegativeAction.call();
                }

                mSelected = true;

                dismiss();
            });
        }

        if (args.getBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name())) {
            builder.setNeutralButton(args.getInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name()), (dialog, which) -> {
                if (mNeutralAction != null) {
                    mNeutralAction.call();
                }

                mSelected = true;

                dismiss();
            });
        }

        final Dialog d = builder.create();

        // One flag governs both back-button cancel and cancel on touch outside.
        d.setCancelable(args.getBoolean(ArgKeys.CANCELABLE.name()));
        d.setCanceledOnTouchOutside(args.getBoolean(ArgKeys.CANCELABLE.name()));

        return d;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        if (!mSelected && mCancelAction != null) {
            mCancelAction.call();
        }
    }

    /**
     * Each setter returns this so calls can be chained, and replaces any action set before; null
     * clears it.
     */
    public NewAlertDialog onPositiveClick(final Action action) {
        mPositiveAction = action;

        return this;
    }

    public NewAlertDialog onNegativeClick(final Action action) {
        mNegativeAction = action;

        return this;
    }

    public NewAlertDialog onNeutralClick(final Action action) {
        mNeutralAction = action;

        return this;
    }

    public NewAlertDialog onCancelled(final Action action) {
        mCancelAction = action;

        return this;
    }

    /**
     * Action for the dialog listeners
     */
    public interface Action {
        /**
         * Call listener
         */
        void call();
    }
}
