/*
 * Login screen of account setup. It collects a username and password, which may be prefilled from
 * provider settings or from a sign-up that has just finished, and enables Next only when both are
 * non-empty and no check is running. It then verifies the credentials on an IO thread and, if the
 * returned e-mail is new, saves and inserts the account through the controller and advances.
 * mVerifying and mVerifySubscription are shared by onNextPress, the verify callbacks and
 * onDestroyView, which cancels a pending check.
 */
package com.ixderia.secureemail.fragment.init;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.account.SignupPreferences;
import com.ixderia.secureemail.activity.ResetPasswordActivity;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.provider.ProviderSettings;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One instance serves as the text watcher for both input fields and as the click listener for Next
 * and the password reset link.
 */
public class SetupBasics extends BaseSetupFragment implements TextWatcher, View.OnClickListener {
    private EditText mUsernameView;
    private EditText mPasswordView;
    private TextView mPasswordResetButton;
    Button mNextButton;
    /**
     * Set by onNextPress and cleared by either verify callback or by onDestroyView; while it is
     * true, validateFields keeps Next disabled even when both fields are filled.
     */
    private boolean mVerifying;
    /**
     * Kept so that onDestroyView can cancel a verification that is still running.
     */
    private Subscription mVerifySubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.se_account_exchange_setup_basics, container, false);

        mUsernameView = (EditText) v.findViewById(R.id.account_username);
        mPasswordView = (EditText) v.findViewById(R.id.account_password);
        UiUtils.applyPasswordStyle(mPasswordView);
        mUsernameView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        // Pressing Done on the keyboard in the password field submits the form, the same as
        // tapping Next.
        mPasswordView.setOnEditorActionListener(mOnEditorActionListener);
        mNextButton = (Button) v.findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        mPasswordResetButton = (TextView) v.findViewById(R.id.password_reset);
        mPasswordResetButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filling from provider settings may call onNextPress at once when both login and password
        // are present, so verification can start before the user touches anything.
        fillFromPolicyManager();
        updateButtons();
        // Recomputes the button state even when nothing was filled in, because no text change
        // would have triggered it.
        validateFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the sign-up flow shows the credentials that
        // were just created.
        fillFromSignUpController();
        updateButtons();
        validateFields();
    }

    private void fillFromSignUpController() {
        SignupPreferences signupPreference = SignupPreferences.getInstance();
        String email = signupPreference.getEmail();

        // Only a finished sign-up with a non-empty e-mail fills the form; other states leave the
        // fields untouched.
        if (signupPreference.getSignupState() == SignupPreferences.SignupState.FINISH && !StringUtils.isNullOrEmpty(email)) { //just signed-up
            mUsernameView.setText(email);
            String password = signupPreference.getPassword();
            if (!StringUtils.isNullOrEmpty(password)) {
                mPasswordView.setText(password);
            }

            // Resetting the sign-up state makes the credentials apply once, so later resumes do
            // not overwrite what the user has typed.
            signupPreference.reset();
            signupPreference.setEmailClientCheckedTime(email);
            getController().setTipsShown(true);
        }
    }

    public void fillFromPolicyManager() {
        ProviderSettings.AccountInfo accountInfo = ProviderSettings.getAccount();
        if (accountInfo != null) {
            boolean shouldGo = true;

            String accountInfoUsername = accountInfo.login;
            if (!StringUtils.isNullOrEmpty(accountInfoUsername)) {
                Account[] preferenceAccounts = Preferences.getPreferences(getActivity()).getAccounts();
                for (Account account : preferenceAccounts) {
                    // The match ignores case, so a provider login "User@Mail" matches a saved
                    // "user@mail"; on any match the method returns before filling either field, so
                    // no automatic submit happens.
                    if (account.getUsername().toLowerCase().equals(accountInfoUsername.toLowerCase())) {
                        return;
                    }
                }
                mUsernameView.setText(accountInfo.login);
            } else {
                // A missing login still lets the password be filled but blocks the automatic
                // submit; a missing password below does the same.
                shouldGo = false;
            }

            String accountInfoPassword = accountInfo.password;
            if (!StringUtils.isNullOrEmpty(accountInfoPassword)) {
                mPasswordView.setText(accountInfo.password);
            } else {
                shouldGo = false;
            }

            if (shouldGo) {
                onNextPress();
            }
        }
    }

    /**
     * Enables the next button only when both username and password are filled in.
     */
    final void validateFields() {
        // Example: with mVerifying false, username "a" and an empty password, the result is false
        // and Next stays disabled.
        boolean checked = !mVerifying && validateUsername() && !StringUtils.isNullOrEmpty(mPasswordView.getText().toString());

        setNextButtonEnabled(checked);
    }

    private boolean validateUsername() {
        String username = mUsernameView.getText().toString();
        // Only emptiness is checked, so a username of a single space counts as filled.
        return !username.isEmpty();
    }

    /**
     * All required fields are valid; continue
     */
    private void finishAutoSetup() {
        JwsResult jwsResult = new JwsResult();
        jwsResult.login = mUsernameView.getText().toString();
        jwsResult.password = mPasswordView.getText().toString();

        // The progress dialog is shown before subscribing, and both the success and the error
        // callback close it.
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.progress_account_check, 0);
        ((BaseActivity) getActivity()).showDialog(progressDialogFragment, DialogType.PROGRESS_DIALOG.name());

        // Verification runs on the IO scheduler, and results come back on the main thread so the
        // callbacks can update views.
        mVerifySubscription = AccountSetup.verify(getActivity(), jwsResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    mVerifying = false;
                    ((BaseActivity) getActivity()).closeDialog(progressDialogFragment);

                    // An empty error string means success; otherwise the message is shown, the
                    // controller's pending account is discarded, and Next is re-enabled for
                    // another try.
                    if (StringUtils.isNullOrEmpty(result.error)) {
                        onEmailDone(result);
                    } else {
                        mActivity.showSnackBar(result.error);

                        getController().discardAccount();
                        setNextButtonEnabled(true);
                    }
                }, error -> {
                    mVerifying = false;
                    ((BaseActivity) getActivity()).closeDialog(progressDialogFragment);

                    // Every thrown error is reported as a wrong username or password, whatever its
                    // cause.
                    mActivity.showSnackBar(getString(R.string.error_incorrect_username_or_password));

                    getController().discardAccount();
                    setNextButtonEnabled(true);
                    AppLogger.logError((Exception) error);
                });
    }

    private void onEmailDone(JwsResult jwsResult) {
        // Success needs a non-empty e-mail in the result; without one the user sees an
        // invalid-account message and can press Next again.
        if (!StringUtils.isNullOrEmpty(jwsResult.email)) {
            if (!isAccountUnique(jwsResult.email)) {
                mActivity.showSnackBar(getResources().getString(R.string.account_already_set));

                getController().discardAccount();
                setNextButtonEnabled(true);
            } else {
                // Order matters: the account is saved, then inserted, then setup is finished, and
                // only then does the controller advance.
                getController().saveAccount(jwsResult.login, jwsResult.displayName,
                        jwsResult.url, jwsResult.email, jwsResult.password, true);
                getController().insertAccount();
                getController().finishSetup();
                setNextButtonEnabled(true);
                getController().next();
            }
        } else {
            mActivity.showSnackBar(mActivity.getString(R.string.account_not_valid));
            setNextButtonEnabled(true);
        }
    }

    /**
     * Checks if the account with this e-mail is unique
     * @return true if there isn't such account
     */
    public boolean isAccountUnique(String email) {
        final Account[] preferenceAccounts = Preferences.getPreferences(mActivity).getAccounts();
        boolean result = true;
        String emailTrimmed = email.toLowerCase().trim();
        for (Account account : preferenceAccounts) {
            if (emailTrimmed.equals(account.getEmail().toLowerCase().trim())) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onNextPress() {
        // The flag is set before disabling the button so that any validateFields call during the
        // check keeps Next disabled.
        mVerifying = true;
        setNextButtonEnabled(false);
        finishAutoSetup();
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both this and afterTextChanged re-validate, so each edit recomputes the button state
        // twice.
        validateFields();
    }

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is handled; other actions return false and are left to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(getActivity());
                validateFields();
                // Re-validating first means Done submits only when Next would be allowed, which
                // also prevents a second submit while a check is running.
                if (mNextButton.isEnabled()) {
                    onNextPress();
                }
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onDestroyView() {
        // Unsubscribing stops either verify callback from running after the view is gone.
        if (mVerifySubscription != null) {
            mVerifySubscription.unsubscribe();
            mVerifySubscription = null;
        }
        mVerifying = false;
        super.onDestroyView();
    }

    @Override
    public void onBackPress() {
        // The controller's pending account is discarded before stepping back, so no
        // half-configured account is left behind.
        getController().discardAccount();
        super.onBackPress();
    }

    @Override
    public boolean canUserReturnHere() {
        // Once left, this screen cannot be returned to in the setup flow.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNextPress();
                break;
            case R.id.password_reset:
                ResetPasswordActivity.forgotPassword(getContext());
                break;
        }
    }

    public void setNextButtonEnabled(boolean e) {
        mNextButton.setEnabled(e);
    }

    public void updateButtons() {
        // INVISIBLE hides the reset link on a secure OS while keeping its space in the layout.
        if (DeviceAdminHelper.isSecureOS()) {
            mPasswordResetButton.setVisibility(View.INVISIBLE);
        } else {
            mPasswordResetButton.setVisibility(View.VISIBLE);
        }
    }
}
