/*
 * Shows a non-cancellable dialog that takes an email address and a password, and emits the address
 * through a broadcaster once both are valid. The caller supplies the expected password through
 * setPassword or the three-argument show, which stores it in the arguments bundle, and can attach
 * the broadcaster with setEmailClientBus. onCreateDialog attaches one focus listener to both
 * fields and wires the two buttons. Each field is checked when it loses focus, and both are
 * checked again when OK is pressed; only an OK that passes hides the keyboard, emits and
 * dismisses.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.EventHolder;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.PasswordValidator;
import com.ixderia.secureemail.util.StringUtils;

/**
 * Accept email and password for mail client configuration
 */
public class SetEmailClientDialog extends DialogFragment {

	private static final String TAG = "SetClientEmailDialog";
	/**
	 * Longest accepted email in characters; a 31-character address fails with the too-long error
	 * before the spaces and pattern checks run.
	 */
	private static final int MAX_FIELD_LENGTH = 30;
	private static final String BUNDLE_PASSWORD = "BUNDLE_PASSWORD";
	private EditText editTextEmail;
	private EditText editTextPassword;
	private EventHolder.Broadcaster<String> mEmailClientRxBus;
	private String mEmail;
	private String mTitle;

	/**
	 * Shared by both fields. The email field clears its error when it gains focus and is validated
	 * when it loses focus, with the view's tag as the field name in messages. Any other view, here
	 * the password field, is validated only on focus loss.
	 */
	private View.OnFocusChangeListener mStandardFocusChangedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == R.id.edittext_email_client) {
				if (hasFocus) {
					DialogUtil.setFieldError((EditText) v, null);
				} else {
					validateEmail((EditText) v,  (String) v.getTag());
				}
			} else {
				if (!hasFocus) {
					validatePassword((EditText) v);
				}
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_email_client, null);
		editTextEmail = (EditText) dialogView.findViewById(R.id.edittext_email_client);
		editTextPassword = (EditText) dialogView.findViewById(R.id.edittext_password);
		editTextEmail.setOnFocusChangeListener(mStandardFocusChangedListener);
		editTextPassword.setOnFocusChangeListener(mStandardFocusChangedListener);
		dialogView.findViewById(R.id.button_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(getActivity());
				dismiss();
			}
		});
		dialogView.findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean validEmail = validateEmail(editTextEmail, getString(R.string.sign_up_additional_email));
				boolean validPassword = validatePassword(editTextPassword);
				// The non-short-circuit & makes both validators run, so both fields show their
				// errors after one press even when the email has already failed.
				if (validEmail & validPassword) {
					KeyboardUtils.hideKeyboard(getActivity());
					mEmail = editTextEmail.getText().toString();
					// The bus from setEmailClientBus is gone after the dialog is recreated; the
					// entered email is emitted only when both fields are valid.
					if (mEmailClientRxBus != null) {
						mEmailClientRxBus.emit(mEmail);
					}
					dismiss();
				}
			}
		});
		// Cancelling is turned off on both the fragment and the built dialog, so back does not
		// close it; only Cancel or a valid OK does.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity()).setCancelable(false).setView(dialogView).setTitle(mTitle).create();
	}

	/**
	 * Checks in order: empty, longer than MAX_FIELD_LENGTH, leading or trailing whitespace, then
	 * the address pattern, and sets the error for the first check that fails. For " a@b" the
	 * length 4 differs from the trimmed length 3, so the spaces error is shown.
	 */
	private boolean validateEmail(EditText editText, String fieldName) {
		String email = editText.getText().toString();
		if (StringUtils.isNullOrEmpty(email)) {
			DialogUtil.setFieldError(editText,
					getString(R.string.email_empty));
			return false;
		} else if (email.length() > MAX_FIELD_LENGTH) {
			DialogUtil.setFieldError(editText,
					getString(
							R.string.error_too_long, fieldName
					));
			return false;
		} else if (email.length() != email.trim().length()) {
			DialogUtil.setFieldError(editText,
					getString(
							R.string.error_shouldnt_start_or_end_with_spaces,
							fieldName
					));
			return false;

		} else if (!editText.getText().toString().matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) {
			DialogUtil.setFieldError(editText,
					getString(
							R.string.message_compose_error_fail_recipients
					));
			return false;
		}
		return true;
	}

	/**
	 * Accepts the entry only if it passes the EWS password rule and equals the password stored by
	 * setPassword. A rule error is shown in preference to the mismatch message, and success clears
	 * the field's error.
	 */
	private boolean validatePassword(EditText passwordEditText) {
		Bundle args = getArguments();
		String originalPassword = args.getString(BUNDLE_PASSWORD, "");
		String enteredPassword = passwordEditText.getText().toString();
		String passwordError = PasswordValidator.validatePassword(
				getActivity(), enteredPassword, PasswordValidator.PasswordRule.EWS_RULE
		);
		if (passwordError == null) {
			if (enteredPassword.equals(originalPassword)) {
				DialogUtil.setFieldError(passwordEditText, null);
				return true;
			} else {
				DialogUtil.setFieldError(passwordEditText, getString(R.string.password_error_dont_match));
			}
		} else {
			DialogUtil.setFieldError(passwordEditText, passwordError);
		}
		return false;
	}

	/**
	 * Creates arguments bundle for password to later use it for comparation
	 */
	public void setPassword(String password) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_PASSWORD, password);
		setArguments(args);
	}

	/**
	 * Shows dialog, standard method with a fixed tag
	 */
	public void show(FragmentManager manager) {
		super.show(manager, TAG);
	}

	/**
	 * Shows dialog, standard method with a fixed tag, title and password
	 * @param title title for dialog
	 * @param password password for comparation inside dialog
	 */
	public void show(FragmentManager manager, String title, String password) {
		// The title lives only in a field that onCreateDialog reads, so it must be set before
		// show; the password goes through the arguments instead.
		this.mTitle = title;
		this.setPassword(password);
		this.show(manager);
	}

	/**
	 * Sets internal bus for callback
	 * @param emailClientBus bus, who will handle result after dialog finished
	 */
	public void setEmailClientBus(EventHolder.Broadcaster<String> emailClientBus) {
		this.mEmailClientRxBus = emailClientBus;
	}
}
