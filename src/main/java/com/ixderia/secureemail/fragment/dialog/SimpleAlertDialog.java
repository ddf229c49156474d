/*
 * Abstract base for simple alert dialogs whose look is described by a Bundle keyed by ArgKeys
 * names. onCreateDialog calls createProperties each time the dialog is built. Subclasses override
 * it, start from the defaults and overwrite keys; the builder then adds a title, a message and
 * only the buttons whose flags are on. Each button notifies the optional clickListener, marks
 * selected and dismisses, and onCancel reports a cancellation only when no button was pressed.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

public abstract class SimpleAlertDialog extends DialogFragment {

	/**
	 * Optional; when it is null, the buttons still dismiss the dialog but no listener is told.
	 */
	protected AlertDialogClickListener clickListener;

	boolean selected = false;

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
		DIALOG_MESSAGE_STRING,
	}

	/**
	 * Defaults: not cancelable, OK and No buttons, no neutral button (its Cancel caption is ready
	 * if a subclass enables it), the generic title, and no message keys, which yields an empty
	 * message.
	 */
	protected Bundle createProperties() {
		Bundle args = new Bundle();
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
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = createProperties();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getInt(ArgKeys.DIALOG_TITLE.name()));
		// The message joins the resource text and then the literal string, both optional; when
		// both are present they are concatenated without a separator.
		String message = "";
		if(args.containsKey(ArgKeys.DIALOG_MESSAGE.name())) {
			message += getResources().getString(args.getInt(ArgKeys.DIALOG_MESSAGE.name()));
		}
		if(args.containsKey(ArgKeys.DIALOG_MESSAGE_STRING.name())) {
			message += args.getString(ArgKeys.DIALOG_MESSAGE_STRING.name());
		}

		builder.setMessage(message);
		if(args.getBoolean(ArgKeys.HAS_POSITIVE_BUTTON.name())) {
			builder.setPositiveButton(args.getInt(ArgKeys.POSITIVE_BUTTON_CAPTION.name()),
			                                    new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog, int id) {
					                                    if(clickListener != null) {
						                                    clickListener.onPositiveClick();
					                                    }
					                                    // Recorded so that onCancel can tell a button choice
					                                    // from a plain cancellation.
					                                    selected = true;
					                                    dismiss();
				                                    }
			                                    }
			);

		}
		if(args.getBoolean(ArgKeys.HAS_NEGATIVE_BUTTON.name())) {
			builder.setNegativeButton(args.getInt(ArgKeys.NEGATIVE_BUTTON_CAPTION.name()),
			                                    new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog, int id) {
					                                    if(clickListener != null) {
						                                    clickListener.onNegativeClick();
					                                    }
					                                    selected = true;
					                                    dismiss();
				                                    }
			                                    }
			);
		}

		if(args.getBoolean(ArgKeys.HAS_NEUTRAL_BUTTON.name())) {
			builder.setNeutralButton(args.getInt(ArgKeys.NEUTRAL_BUTTON_CAPTION.name()),
			                                    new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog, int id) {
					                                    if(clickListener != null) {
						                                    clickListener.onNeutralClick();
					                                    }
					                                    selected = true;
					                                    dismiss();
				                                    }
			                                    }
			);
		}
		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		// One flag controls both cancelling with back and touching outside, so a cancelable dialog
		// allows both.
		dialog.setCancelable(args.getBoolean(ArgKeys.CANCELABLE.name()));

		dialog.setCanceledOnTouchOutside(args.getBoolean(ArgKeys.CANCELABLE.name()));
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// selected is never reset within an instance, so after any button press no onCancel
		// reaches the listener.
		if(!selected && clickListener != null) {
			clickListener.onCancel();
		}
	}
}
