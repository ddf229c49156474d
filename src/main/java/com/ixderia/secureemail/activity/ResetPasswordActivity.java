/*
 * Lets the user request a password reset for an email address. The OK button is enabled once the
 * field is non-empty; the input is checked against a simple pattern, and then internet access is
 * checked asynchronously. AccountClient.resetPassword then runs on the IO scheduler and delivers
 * its result on the main thread: success shows a snackbar and finishes the activity, and failure
 * shows the parsed error. The subscription is kept so that onDestroy can unsubscribe.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.rest.ErrorParser;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

	/**
	 * Intent extra holding an optional action-bar title; forgotPassword sets it, while
	 * resetPassword leaves the default title.
	 */
	public static final String TITLE = "title";

	private EditText mEmail;
	private Button mOk;
	Subscription mSubscriptionResetEmail;

	public static void resetPassword(Context context) {
		Intent intent = new Intent(context, ResetPasswordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void forgotPassword(Context context) {
		Intent intent = new Intent(context, ResetPasswordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TITLE, context.getString(R.string.forgot_password));
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(TITLE);
		if (!StringUtils.isNullOrEmpty(title)) {
			getSupportActionBar().setTitle(title);
		}
		setContentView(R.layout.reset_password_activity);
		mEmail = (EditText) findViewById(R.id.email);
		mEmail.addTextChangedListener(this);
		mOk = (Button) findViewById(R.id.ok_button);
		mOk.setOnClickListener(this);
		// Starts disabled; onTextChanged enables it once the field has text.
		mOk.setEnabled(false);
		setHomeButtonEnabled(true);
	}

	@Override
	public void onClick(View v) {
		KeyboardUtils.hideKeyboard(this);
		onReset();
	}

	private void onReset() {
		final String email = mEmail.getText().toString();
		// matches() requires the whole string to fit: letters, digits, "_", "-" or "." on both
		// sides of a single "@". So "a.b@c" passes, while "a@b@c" and "a b@c" fail.
		if (!email.matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) {
			DialogUtil.setFieldError(mEmail, getString(R.string.message_compose_error_fail_recipients));
		} else {
			// Clears any error from an earlier failed attempt before sending.
			DialogUtil.setFieldError(mEmail, null);

			NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {
				@Override
				public void onInternetAvailable() {
					final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.progress_processing, 0);
					showDialog(progressDialog, DialogType.PROGRESS_DIALOG.name());
					// The subscription is stored so that onDestroy can stop the callbacks if the
					// activity goes away before the reply.
					mSubscriptionResetEmail = new AccountClient(email).resetPassword(email)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									v -> {
										closeDialog(progressDialog);
										showSnackBar(getString(R.string.password_reset_ok));
										finish();
									}, e -> {
										closeDialog(progressDialog);
										String errorMessage = ErrorParser.getErrorMessage(e, getString(R.string.password_reset_error));
										showSnackBar(errorMessage);
									}
							);

				}

				@Override
				public void onInternetUnavailable() {
					showSnackBar(getString(R.string.no_internet_connection_available));
				}
			});
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit clears the field error and enables OK only while the text is non-empty.
		mOk.setEnabled(!StringUtils.isNullOrEmpty(s));
		DialogUtil.setFieldError(mEmail, null);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stays null when no request was started, hence the check.
		if (mSubscriptionResetEmail != null) mSubscriptionResetEmail.unsubscribe();
	}

	@Override
	public void showSnackBar(String message) {
		// The snackbar is anchored to the frame view of this layout.
		getSnackBar(findViewById(R.id.frame)).setText(message).show();
	}
}
