/*
 * Runs a signup form: it loads mail domains from the billing REST API into a spinner, checks each
 * field when it loses focus, and checks the whole form again on submit. On submit it confirms
 * internet access and copies the field values into the SignupPreferences singleton.
 * createSignupUser then reads those values back from the preferences and posts them, so the
 * preferences must be written before the request is built. Error responses become field errors or
 * snackbars. A creating or pending status moves the signup state to PROCESSING and hands control
 * to the activity. A shared progress dialog is opened before each request and closed in every
 * success and error callback.
 */
package com.ixderia.secureemail.fragment.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixderia.billing.config.BillingConfig;
import com.ixderia.billing.rest.ErrorParser;
import com.ixderia.billing.rest.RestClient;
import com.ixderia.billing.rest.dto.request.SignupUser;
import com.ixderia.billing.rest.dto.response.Domain;
import com.ixderia.billing.rest.dto.response.Status;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.SignupPreferences;
import com.ixderia.secureemail.account.SignupPreferences.SignupState;
import com.ixderia.secureemail.account.StatusChecks;
import com.ixderia.secureemail.activity.SignUpActivityNew;
import com.ixderia.secureemail.constant.DialogTag;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PasswordValidator;
import com.ixderia.secureemail.util.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignupFragment extends Fragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Account type passed to AccountManager to find the device's Google accounts.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Upper length bound in validateField: a 30-character name passes, a 31-character one gets the
     * too-long error.
     */
    private static final int MAX_FIELD_LENGTH = 30;

    /**
     * Domain request kept so onDestroyView can unsubscribe, which stops its callbacks from
     * touching views after they are gone.
     */
    private Subscription mSubscrGetDomains;

    /**
     * Set in createAccount and read in onSuccessfulSignUp, so a success callback relies on
     * createAccount having run first.
     */
    private SignUpActivityNew mActivity;
    /**
     * Holds only the most recent progress dialog, because updateOnStartProgress replaces it on
     * each call and updateOnEndProgressForm closes whatever it holds.
     */
    private ProgressDialogFragment mDialog;

    TextView mTextDomain;
    Spinner mDomain;
    EditText mFirstName;
    EditText mLastName;
    private EditText mPasswordConfirm;
    EditText mPassword;
    EditText mEmailClient;
    EditText mEmailUser;

    /**
     * Created empty in initDomains and filled later by fillDomains when the domain request
     * returns.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Shared focus-loss check for the plain text fields, which takes the field label for error
     * messages from the String tag set in onViewCreated.
     */
    private View.OnFocusChangeListener mStandardFocusChangedListener = (view, hasFocus)->{
        if (!hasFocus) {
            EditText field = (EditText) view;
            String name = (String)view.getTag();

            validateField(field, name);
        }
    };


    /**
     * Shown only while the password passes validation, and hidden while an error is shown.
     */
    private TextView mPasswordTips;

    /**
     * Returns the name of the first Google account on the device, or an empty string if there is
     * none, for prefilling the contact email.
     */
    public static String getGoogleAccount(Context context) {
        String result = "";

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts != null && accounts.length > 0) {
            result = accounts[0].name;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mFirstName = (EditText) v.findViewById(R.id.first_name);
        mFirstName.setTag(this.getString(R.string.sign_up_first_name));
        mFirstName.setOnFocusChangeListener(mStandardFocusChangedListener);

        mLastName = (EditText) v.findViewById(R.id.last_name);
        mLastName.setTag(this.getString(R.string.sign_up_last_name));
        mLastName.setOnFocusChangeListener(mStandardFocusChangedListener);

        mEmailUser = (EditText) v.findViewById(R.id.email_name);
        mEmailUser.setTag(this.getString(R.string.sign_up_service_email_name));
        mEmailUser.setOnFocusChangeListener(mStandardFocusChangedListener);

        mPassword = (EditText) v.findViewById(R.id.password);
        mPassword.setTag(this.getString(R.string.sign_up_password));

        mPassword.setOnFocusChangeListener((view, hasFocus)->{
            if (!hasFocus) {
                EditText field = (EditText) view;
                validatePassword(field);
            }
        });

        mPasswordTips = (TextView) v.findViewById(R.id.password_tips);

        mPasswordConfirm = (EditText) v.findViewById(R.id.password_confirm);
        mPasswordConfirm.setTag(this.getString(R.string.sign_up_first_name));

        mPasswordConfirm.setOnFocusChangeListener((view, hasFocus)->{
            if (!hasFocus)
                validatePasswordConfirm(mPassword, mPasswordConfirm);
        });
        // Pressing Done on the confirmation field submits the form through onEditorAction.
        mPasswordConfirm.setOnEditorActionListener(this);

        mEmailClient = (EditText) v.findViewById(R.id.additional_email);
        mEmailClient.setTag(this.getString(R.string.sign_up_additional_email));
        // Validated on every focus change, gained or lost.
        mEmailClient.setOnFocusChangeListener((view, hasFocus)->{
            EditText field = (EditText) view;
            String name = (String) view.getTag();

            validateEmail(field, name);
        });
        // Because updateText only fills empty fields, this prefilled account name takes precedence
        // over a contact email saved in the preferences.
        mEmailClient.setText(getGoogleAccount(getActivity()));

        mTextDomain = (TextView) v.findViewById(R.id.textview_signup_domain);
        mDomain = (Spinner) v.findViewById(R.id.email_domain);
        // The adapter must be attached before the domain request can add items to it.
        initDomains(mDomain);
        mDomain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                String itemText = adapter.getItem(position).toString();
                if (!StringUtils.isNullOrEmpty(itemText))
                    mTextDomain.setText("@" + itemText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        v.findViewById(R.id.sign_in).setOnClickListener(this);

        // The progress dialog opened here is closed by both the success and the error callback
        // below.
        updateOnStartProgress();
        // The request runs on the io scheduler and its results arrive on the main thread, so the
        // callbacks can update views directly.
        mSubscrGetDomains = RestClient.getApi(BillingConfig.Endpoint.DEFAULT).domains()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(domains -> {
                    updateOnEndProgressForm();
                    fillDomains(domains);
                }, throwable -> {
                    // Without a domain list the form cannot be completed, so a failure shows a
                    // message and finishes the activity.
                    updateOnEndProgressForm();
                    getSignUpActivity().showSnackBar(getString(R.string.cannot_connect_to_server));
                    getSignUpActivity().finish();
                });
    }

    /**
     * Casts the host activity, so the fragment assumes it is attached to a SignUpActivityNew.
     */
    final SignUpActivityNew getSignUpActivity() {
        return (SignUpActivityNew) getActivity();
    }

    private void initDomains(Spinner spinner) {
        //Creating the ArrayAdapter instance having the domain list
        spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fields are restored before the state is set to SIGNUP, because fillFieldsWithSavedData
        // reads the state that was stored before this resume.
        fillFieldsWithSavedData();
        SignupPreferences.getInstance().setSignupState(SignupState.SIGNUP);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSubscrGetDomains.unsubscribe();
    }

    //Prefill the form with previously saved signup data.
    private void fillFieldsWithSavedData() {
        SignupPreferences prefs = SignupPreferences.getInstance();
        // Saved values are restored only in the SIGNUP or ERROR state, and in those states both
        // password fields are cleared rather than restored.
        if (prefs.getSignupState() == SignupState.SIGNUP
                || prefs.getSignupState() == SignupState.ERROR) {
            updateText(mFirstName, prefs.getFirstName());
            updateText(mLastName, prefs.getLastName());
            updateText(mEmailClient, prefs.getEmailClient());
            updateText(mEmailUser, prefs.getEmailUser());
            mPassword.setText("");
            mPasswordConfirm.setText("");
        }
    }

    private void updateText(TextView view, String value) {
        if (view == null) {
            throw new IllegalArgumentException("TextView can't be null");
        }
        CharSequence unwrappedText = view.getText();
        // Writes only into an empty field and only a non-empty value, so text the user typed or a
        // prefilled value is never overwritten.
        if (StringUtils.isNullOrEmpty(unwrappedText) && !StringUtils.isNullOrEmpty(value)) {
            view.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in:
                signUp();
                break;

            default:
                // Nothing to do here.
                break;
        }
    }

    /**
     * Nothing is sent unless the form is valid. The network check is asynchronous, and its success
     * branch saves the fields to the preferences before createAccount reads them back.
     */
    private void signUp() {
        if (validateForm()) {
            NetworkUtils.checkInternetAsync(getActivity(), null, new NetworkUtils.InternetCheckListener() {
                @Override
                public void onInternetAvailable() {
                    SignupPreferences prefs = SignupPreferences.getInstance();

                    prefs.setFirstName(mFirstName.getText().toString());
                    prefs.setLastName(mLastName.getText().toString());
                    prefs.setEmailUser(mEmailUser.getText().toString());
                    prefs.setPassword(mPassword.getText().toString());
                    prefs.setEmailClient(mEmailClient.getText().toString());
                    prefs.setEmailDomain(mDomain.getSelectedItem().toString());
                    KeyboardUtils.hideKeyboard(getActivity());
                    createAccount();
                }

                @Override
                public void onInternetUnavailable() {
                    KeyboardUtils.hideKeyboard(getActivity());
                    getSignUpActivity().showSnackBar(getString(R.string.no_internet_connection_available));
                }
            });
        }
    }

    /**
     * The &= operator evaluates its right side every time, so every validator runs and every
     * invalid field shows its error at once. Focus goes to the first invalid field in form order:
     * if the last name and the password both fail, both show errors and the last name gets focus.
     */
    private boolean validateForm() {
        EditText toFocus = null;
        boolean isValid = true;

        isValid &= validateField(mFirstName, getString(R.string.sign_up_first_name));
        if (!isValid)
            toFocus = mFirstName;

        isValid &= validateField(mLastName, getString(R.string.sign_up_last_name));
        if (!isValid && toFocus == null)
            toFocus = mLastName;

        isValid &= validateUsername(mEmailUser, getString(R.string.sign_up_service_email_name));
        if (!isValid && toFocus == null)
            toFocus = mEmailUser;

        isValid &= validatePassword(mPassword);
        if (!isValid && toFocus == null)
            toFocus = mPassword;

        isValid &= validatePasswordConfirm(mPassword, mPasswordConfirm);
        if (!isValid && toFocus == null)
            toFocus = mPasswordConfirm;

        isValid &= validateEmail(mEmailClient, getString(R.string.sign_up_additional_email));
        if (!isValid && toFocus == null)
            toFocus = mEmailClient;

        if (toFocus != null) {
            toFocus.requestFocus();
        }

        return isValid;
    }

    /**
     * Opens the progress dialog and posts the user built from the preferences. A status response
     * goes to onSuccessfulSignUp and a failure goes to handleError(Throwable).
     */
    public void createAccount() {

        mActivity = getSignUpActivity();
        updateOnStartProgress();
        RestClient.getApi(BillingConfig.Endpoint.DEFAULT).createAccept(createSignupUser())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccessfulSignUp, this::handleError);
    }

    /**
     * Takes the server message from ErrorParser, falling back to the generic signup error, and
     * takes the HTTP status code when the failure has one. It then routes the result, closes the
     * dialog and clears both password fields so they must be typed again.
     */
    private void handleError(Throwable e) {
        int code;
        String serverErrorMsg = ErrorParser.getErrorMessage(e, getString(R.string.signup_server_error));

        if(e instanceof HttpException) {
            code = ((HttpException) e).code();
        } else {
            // A failure with no HTTP response, such as a network exception, is treated as 500. It
            // therefore gets the generic message and the unknown-error snackbar.
            code = 500;
        }
        // A 500 always shows the generic server error message.
        String errorMsg = code == 500 ? getString(R.string.signup_server_error) : serverErrorMsg;
        handleError(new Pair<>(code, errorMsg));
        updateOnEndProgressForm();
        clearPasswords();
    }

    private void clearPasswords() {
        mPassword.setText("");
        mPasswordConfirm.setText("");
    }

    /**
     * Always closes the dialog. Only a creating or pending status records PROCESSING and the start
     * time, while any other status leaves the form as it was.
     */
    final void onSuccessfulSignUp(Status status) {
        updateOnEndProgressForm();
        if (StatusChecks.isCreatingOrPending(status.toString())) {
            SignupPreferences.getInstance().setSignupState(SignupState.PROCESSING);
            SignupPreferences.getInstance().setStartCreationTime(System.currentTimeMillis());
            // The activity handles the new state right away only when it is not paused.
            if (!mActivity.isPaused()) {
                mActivity.handleState();
            }
        }

    }

    /**
     * Closes the progress dialog.
     */
    private void updateOnEndProgressForm() {
        getSignUpActivity().closeDialog(mDialog);
    }


    /**
     * Builds the request from the values saved in the preferences, not from the live fields, so
     * signUp must have saved them first.
     */
    private SignupUser createSignupUser() {
        SignupPreferences prefs = SignupPreferences.getInstance();
        String firstName = prefs.getFirstName();
        String lastName = prefs.getLastName();
        String emailName = prefs.getEmailUser();
        String emailDomain = prefs.getEmailDomain();
        String emailClient = prefs.getEmailClient();
        String password = prefs.getPassword();

        SignupUser signUpUser = new SignupUser();
        signUpUser.firstName = firstName;
        signUpUser.lastName = lastName;
        signUpUser.emailClient = emailClient;

        signUpUser.emailUser = emailName;
        signUpUser.emailDomain = emailDomain;

        signUpUser.password = password;

        return signUpUser;
    }

    /**
     * Uses exact, case-sensitive string equality, so two empty fields count as matching. A match
     * clears any earlier error.
     */
    private boolean validatePasswordConfirm(EditText primary, EditText confirm) {
        boolean isValid = true;

        String primaryValue = primary.getText().toString();
        String confirmValue = confirm.getText().toString();

        if (!primaryValue.equals(confirmValue)) {
            isValid = false;
            DialogUtil.setFieldError(confirm, getString(R.string.password_error_dont_match));
        } else {
            DialogUtil.setFieldError(confirm, null);
        }

        return isValid;
    }

    /**
     * Checks run in order (empty, longer than 30, surrounding whitespace) and the first failure
     * sets the message. A null message clears the error, so " Ann" (length 4, trimmed length 3)
     * gets the spaces error.
     */
    private boolean validateField(EditText field, String fieldName) {
        boolean isValid = true;
        String value = field.getText().toString();
        String errorMessage = null;

        if (StringUtils.isNullOrEmpty(value)) {
            isValid = false;
            errorMessage = getString(R.string.error_shouldnt_be_blank, fieldName);
        } else if (value.length() > MAX_FIELD_LENGTH) {
            isValid = false;
            errorMessage = getString(R.string.error_too_long, fieldName);
        } else if(value.length() != value.trim().length()) {
            isValid = false;
            errorMessage = getString(R.string.error_shouldnt_start_or_end_with_spaces, fieldName);
        }

        DialogUtil.setFieldError(field, errorMessage);
        return isValid;
    }

    private boolean validateUsername(EditText field, String fieldName) {
        // The basic field checks run first, so their error message is kept when they fail.
        if (!validateField(field, fieldName))
            return false;

        String value = field.getText().toString();
        // Allowed only letters, digits, _, - and . characters.
        Pattern pattern = Pattern.compile("[-\\w\\.]+");
        // matches() requires the whole value to fit the pattern: "john.doe" passes, but "john doe"
        // passes validateField and then fails here.
        Matcher matcher = pattern.matcher(value);

        boolean isValid = false;

        if (!matcher.matches()) {
            DialogUtil.setFieldError(field, getString(R.string.signup_error_fail_username));
        } else {
            isValid = true;
        }

        return isValid;
    }

    private boolean validatePassword(EditText field) {
        boolean isValid = true;
        String value = field.getText().toString();


        // The validator returns an error message, or null or empty when the password meets the
        // rule passed to it.
        String errorMessage = PasswordValidator.validatePassword(getActivity(), value, PasswordValidator.PasswordRule.EWS_RULE);
        if (!StringUtils.isNullOrEmpty(errorMessage)) {
            if (mPasswordTips.getVisibility() != View.GONE) {
                mPasswordTips.setVisibility(View.GONE);
            }
        } else {
            if (mPasswordTips.getVisibility() != View.VISIBLE) {
                mPasswordTips.setVisibility(View.VISIBLE);
            }
        }

        DialogUtil.setFieldError(field, errorMessage);
        isValid = errorMessage == null;

        return isValid;
    }

    /**
     * The field is optional, so an empty value is valid and clears any error. A non-empty value
     * first fails on surrounding spaces and then on the pattern.
     */
    private boolean validateEmail(EditText field, String fieldName) {
        boolean isValid = true;
        String value = field.getText().toString();

        if (!StringUtils.isNullOrEmpty(value)) {
            if (value.length() != value.trim().length()) {
                isValid = false;
                DialogUtil.setFieldError(field, getString(R.string.error_shouldnt_start_or_end_with_spaces, fieldName));
                return isValid;
            }
            // Check if email match to regex.
            Pattern pattern = Pattern.compile("([-_\\.\\w]+)@([-_\\.\\w]+)");
            // Both sides of the @ must consist of word characters, '-', '_' or '.', so "a.b@c-d"
            // passes while "a@b@c" fails.
            Matcher matcher = pattern.matcher(field.getText().toString());
            if (!matcher.matches()) {
                isValid = false;
                DialogUtil.setFieldError(field, getString(R.string.message_compose_error_fail_recipients));
                return isValid;
            }
        }
        DialogUtil.setFieldError(field, null);

        return isValid;
    }


    private void fillDomains(List<Domain> domains) {
        // An empty domain list is treated like a failed request, because the spinner would have
        // nothing to select.
        if (domains.size() == 0) {
            getSignUpActivity().showSnackBar(getString(R.string.cannot_connect_to_server));
            getSignUpActivity().finish();
        } else {
            for (Domain domain : domains) {
                spinnerArrayAdapter.add(domain.toString());
            }
        }
    }

    /**
     * Routes by status code: 200 does nothing, 400 examines the server message, 401 and 403 show
     * the unauthorized message, and any other code shows the unknown-error message.
     */
    private void handleError(Pair<Integer, String> input) {
        switch (input.first.intValue()) {
            case 200:
                break;
            case 400:
                handleInvalidInput(input.second);
                break;
            case 401:
            case 403:
                getSignUpActivity().showSnackBar(getString(R.string.sugn_up_unauthorized_server_error));
                break;
            default:
                getSignUpActivity().showSnackBar(getString(R.string.sugn_up_unknown_server_error));
                break;
        }
    }

    private void handleInvalidInput(String input) {
        // String.matches must match the entire message, for example "Email x@y already exists".
        // Only that case becomes a field error on the username.
        if (input.matches("Email .*@.* already exists")) {
            DialogUtil.setFieldError(mEmailUser, getString(R.string.sign_up_error_email_already_exist));
            mEmailUser.requestFocus();
            // Puts the cursor at the end of the username so it can be edited straight away.
            mEmailUser.setSelection(mEmailUser.getText().length());
        } else {
            getSignUpActivity().showSnackBar(getString(R.string.sugn_up_unknown_server_error));
        }
    }

    // Progress
    private void updateOnStartProgress() {
        // A new dialog is created on every call and replaces the reference that
        // updateOnEndProgressForm closes.
        mDialog = ProgressDialogFragment.newInstance(R.string.please_wait, 0);
        getSignUpActivity().showDialog(mDialog, DialogTag.PROGRESS_DIALOG.name());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the Done action submits the form. Returning false leaves the event marked as not
        // handled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            signUp();
        }

        return false;
    }
}
