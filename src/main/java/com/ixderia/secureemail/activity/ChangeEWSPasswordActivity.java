/*
 * Lets the user change the password of one stored account. It checks the old, new and confirmation
 * fields locally first, then checks for an internet connection, and only then sends the change
 * request on a background thread. A successful reply saves the new password to the account and
 * shows a success dialog; any failure is turned into an error dialog. The request's subscription
 * is kept in a field so onDestroy can cancel it.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.rest.ErrorParser;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.dialog.NotificationDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PasswordValidator;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChangeEWSPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Non-null only after a request has started; onDestroy unsubscribes it so the result callbacks
     * do not run against a destroyed activity.
     */
    Subscription mSubscriptionChangePass;
    EditText mOldPassView;
    EditText mNewPassView;
    private EditText mConfirmPassView;

    /**
     * Passes only the account UUID as an extra, which onCreate uses to look the account up again.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of this screen in the task instead of
     * stacking a second one.
     */
    public static void changePassword(Context context, Account account) {
        Intent i = new Intent(context, ChangeEWSPasswordActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init account
        setAccountOrFinish(
                Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name()))
        );
        //init activity
        setContentView(R.layout.change_ews_pass_activity);
        // The shared layout's message is hidden and the old-password row is shown, because this
        // screen needs the current password.
        findViewById(R.id.message).setVisibility(View.GONE);
        findViewById(R.id.old_pass_view).setVisibility(View.VISIBLE);
        mOldPassView = (EditText) findViewById(R.id.old_password);
        UiUtils.applyPasswordStyle(mOldPassView);

        mNewPassView = (EditText) findViewById(R.id.password);
        UiUtils.applyPasswordStyle(mNewPassView);
        mConfirmPassView = (EditText) findViewById(R.id.password_again);
        UiUtils.applyPasswordStyle(mConfirmPassView);
        // Pressing Done on the confirmation field runs the same validation as the OK button.
        // Returning true consumes only that action, so other editor actions keep their default
        // handling.
        mConfirmPassView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateFieldsAndContinue();
                return true;
            }
            return false;
        });
        findViewById(R.id.ok_button).setOnClickListener(this);
        setHomeButtonEnabled(true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, putting the error on the field at
     * fault. The old password is compared with the stored account password before any network
     * call. For example, a correct old password with a new password equal to it stops at the
     * equality check, and no request is made.
     */
    private void validateFieldsAndContinue() {
        KeyboardUtils.hideKeyboard(this);

        final String oldPass = mOldPassView.getText().toString();
        final String newPass = mNewPassView.getText().toString();
        final String confirmPass = mConfirmPassView.getText().toString();

        String ewsError;

        if (StringUtils.isNullOrEmpty(oldPass)) {
            DialogUtil.setFieldError(mOldPassView, getString(R.string.error_shouldnt_be_blank, getString(R.string.lock_pass_old)));
            return;
        }

        if (!oldPass.equals(getAccount().getPassword())) {
            DialogUtil.setFieldError(mOldPassView, getString(R.string.check_ews_pass_result_failed_wrong_pass));
            return;
        }

        if (StringUtils.isNullOrEmpty(newPass)) {
            DialogUtil.setFieldError(mNewPassView, getString(R.string.error_shouldnt_be_blank, getString(R.string.lock_pass_new)));
            return;
        }

        // check if old and new password not equal
        if (newPass.equals(oldPass)) {
            DialogUtil.setFieldError(mNewPassView, getString(R.string.password_error_equals_old_one));
            return;
        }

        // The validator's result is assigned inside the condition; a null or empty string means
        // the EWS rule passed. The request starts only when that rule passes and the confirmation
        // matches.
        if (!StringUtils.isNullOrEmpty(ewsError = PasswordValidator.validatePassword(ChangeEWSPasswordActivity.this, newPass, PasswordValidator.PasswordRule.EWS_RULE))) {
            DialogUtil.setFieldError(mNewPassView, ewsError);
        } else if (!newPass.equals(confirmPass)) {
            DialogUtil.setFieldError(mConfirmPassView, getString(R.string.password_error_dont_match));
        } else {
            updatePasswordAsync();
        }
    }

    /**
     * Also used as the retry dialog's positive action. It shows a progress dialog first, and every
     * path below closes it before showing a result.
     */
    final void updatePasswordAsync() {
        final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.progress_account_check, 0);
        showDialog(fragment, DialogType.PROGRESS_DIALOG.name());

        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {

            @Override
            public void onInternetAvailable() {
                // Both passwords are read from the fields again at this point, not carried over
                // from validation.
                final String newPass = mNewPassView.getText().toString();
                // The client signs in with the email and the old password. subscribeOn moves the
                // call to the IO scheduler, and observeOn brings the callbacks back to the main
                // thread so dialogs and account updates happen on the UI thread.
                mSubscriptionChangePass = new AccountClient(getAccount().getEmail(), mOldPassView.getText().toString()).changePassword(newPass)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(nothing -> {
                                    closeDialog(fragment);
                                    // The stored password changes only after the server accepts
                                    // the change, so a later attempt checks the old password
                                    // against the new value.
                                    getAccount().setPassword(ChangeEWSPasswordActivity.this, newPass);
                                    showResult(new Pair<>(Status.Ok, null));
                                }

                                , error -> {
                                    closeDialog(fragment);
                                    handleError(error);
                                });
            }

            @Override
            public void onInternetUnavailable() {
                closeDialog(fragment);
                showResult(new Pair<>(Status.Error, getString(R.string.no_internet_connection_available)));
            }
        });
    }

    /**
     * The code starts at 500, and the message comes from ErrorParser with a generic server-error
     * fallback. An HttpException replaces the code with the HTTP status, and a 500 always shows
     * the generic message. For example, HTTP 400 shows the parsed message as an error, and a
     * non-HTTP exception keeps 500 and shows the generic text. A Throwable that is not an
     * Exception fails the cast and ends in the catch, which also shows the generic error.
     */
    final void handleError(Throwable e) {
        try {
            AppLogger.logError((Exception) e);
            int code = 500;
            String message = ErrorParser.getErrorMessage(e, getString(R.string.signup_server_error));

            if (e instanceof HttpException)
                code = ((HttpException) e).code();

            if (code == 500)
                message = getString(R.string.signup_server_error);

            showResult(new Pair<>(code == 200 ? Status.Ok : Status.Error, message));

        } catch (Exception e1) {
            AppLogger.logError(e1);
            showResult(new Pair<>(Status.Error, getString(R.string.signup_server_error)));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                validateFieldsAndContinue();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stays null if the user never got past validation or had no connection.
        if (this.mSubscriptionChangePass != null) {
            this.mSubscriptionChangePass.unsubscribe();
        }
    }

    /**
     * Each status maps to one dialog, and any other value returns without showing anything. The
     * dialog's class name is used as its tag.
     */
    void showResult(Pair<Status, String> result) {
        final DialogFragment dialog;

        switch (result.first) {
            case Ok:
                dialog = getSuccessNotificationDialog();
                break;
            case Retry:
                dialog = getRetryDialog();
                break;
            case Error:
                dialog = NotificationDialog.newError(null, result.second, null);
                break;
            default:
                return;
        }

        showDialog(dialog, dialog.getClass().getSimpleName());
    }

    /**
     * Retry runs the whole request again, including the progress dialog and connection check.
     * Cancel or dismissal closes the activity.
     */
    private DialogFragment getRetryDialog() {

        return YesNoDialog.newInstance(R.string.error, R.string.change_password_failed_try_again,
                R.string.retry_action,
                R.string.cancel)
                .onPositiveClick(this::updatePasswordAsync)
                .onNegativeClick(this::finish)
                .onCancelled(this::finish);
    }

    /**
     * Only the positive button closes the screen; the other callbacks leave it open.
     */
    private NotificationDialog getSuccessNotificationDialog() {

        return NotificationDialog.newCustom(
                R.string.change_password_changed_title,
                R.string.change_password_changed, null,
                new AlertDialogClickListener() {

                    @Override
                    public void onPositiveClick() {
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        //nothing
                    }

                    @Override
                    public void onNeutralClick() {
                        //nothing
                    }

                    @Override
                    public void onCancel() {
                        //nothing
                    }
                });
    }

    /**
     * Ok and Error come from the request paths, while Retry only selects the retry dialog in
     * showResult.
     */
    public enum Status {
        Ok, Retry, Error
    }
}
