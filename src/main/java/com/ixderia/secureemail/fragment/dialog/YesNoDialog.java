/*
 * Two-button confirmation dialog built on NewAlertDialog. newInstance stores the title, message
 * and button caption resource ids in fields, and createProperties writes them over the parent's
 * defaults. The fields are saved to the instance state and read back, so a recreated instance,
 * which the framework builds empty, keeps its texts. The two-argument factory uses OK and Cancel
 * as captions.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;

public class YesNoDialog extends NewAlertDialog {
	public static YesNoDialog newInstance(int title, int message) {
		return newInstance(title, message, R.string.ok, R.string.cancel);
	}

	private int mMessage;
	private int mTitle;
	private int mButtonNegative;
	private int mButtonPositive;

	private static final String STATE_MESSAGE = "yesNoMessage";
	private static final String STATE_TITLE = "yesNoTitle";
	private static final String STATE_BUTTON_NEGATIVE = "yesNoButtonNegative";
	private static final String STATE_BUTTON_POSITIVE = "yesNoButtonPositive";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fields are restored before super.onCreate runs. Each default is the current field value,
		// which is 0 in a recreated instance.
		if (savedInstanceState != null) {
			mMessage = savedInstanceState.getInt(STATE_MESSAGE, mMessage);
			mTitle = savedInstanceState.getInt(STATE_TITLE, mTitle);
			mButtonNegative = savedInstanceState.getInt(STATE_BUTTON_NEGATIVE, mButtonNegative);
			mButtonPositive = savedInstanceState.getInt(STATE_BUTTON_POSITIVE, mButtonPositive);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_MESSAGE, mMessage);
		outState.putInt(STATE_TITLE, mTitle);
		outState.putInt(STATE_BUTTON_NEGATIVE, mButtonNegative);
		outState.putInt(STATE_BUTTON_POSITIVE, mButtonPositive);
	}

	/**
	 * Values go into plain fields rather than arguments, so they survive recreation only through
	 * onSaveInstanceState.
	 */
	public static YesNoDialog newInstance(int title, int message, int buttonPositive, int buttonNegative) {
		YesNoDialog yesNoDialog = new YesNoDialog();
		yesNoDialog.mMessage = message;
		yesNoDialog.mTitle = title;
		yesNoDialog.mButtonNegative = buttonNegative;
		yesNoDialog.mButtonPositive = buttonPositive;
		return yesNoDialog;
	}
	@Override
	protected Bundle createProperties() {
		Bundle bundle = super.createProperties();
		bundle.putInt(NewAlertDialog.ArgKeys.DIALOG_TITLE.name(), mTitle);
		bundle.putInt(NewAlertDialog.ArgKeys.DIALOG_MESSAGE.name(), mMessage);
		bundle.putInt(NewAlertDialog.ArgKeys.POSITIVE_BUTTON_CAPTION.name(), mButtonPositive);
		bundle.putInt(NewAlertDialog.ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), mButtonNegative);
		return bundle;
	}
}
