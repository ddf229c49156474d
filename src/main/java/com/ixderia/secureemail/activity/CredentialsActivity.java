/*
 * Shows a settings screen of credential actions for one account, chosen by a UUID passed in the
 * launching intent. showCredentials starts the activity with that UUID extra, onCreate resolves
 * the account, and onResume installs a CredentialsFragment that looks the account up again from
 * its own arguments. The static can* checks decide both which preferences the fragment keeps and
 * which labels getCredentialsSummary joins. A preference click opens the matching password
 * activity or a URL dialog. A typed URL is stored directly, while autodiscovery verifies the
 * credentials off the main thread before updating the account.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.SetUrlDialog;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.provider.ProviderSettings;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity that displays account password, ews link, reset password activities.
 */
public class CredentialsActivity extends BaseActivity {

    /**
     * These flags are fixed at compile time. With CAN_CHANGE_EWS_LINK false, canChangeEwsLink
     * always returns false, so the server link preference is always removed and the summary never
     * lists the change-server label.
     */
    public static final boolean CAN_UPDATE_ACCOUNT_PASSWORD = true;
    public static final boolean CAN_CHANGE_EWS_LINK = false;

    public static void showCredentials(final Context context, final Account account) {
        Intent intent = new Intent(context, CredentialsActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity cannot run without an account UUID, so a bare intent fails here instead of
        // later in the fragment.
        if (getIntent() == null || !getIntent().hasExtra(ExtraKey.ACCOUNT_UUID.name()))
            throw new IllegalArgumentException("Account UUID should be presesent in arguments");
        setAccount(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        setHomeButtonEnabled(true);
        setContentView(R.layout.clean_frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is replaced on every resume, so each return to this activity builds a new
        // preference screen and re-runs the can* checks against the current account and settings.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, CredentialsFragment.buildFragment(getAccount())).commit();
    }

    /**
     * Joins the labels of the allowed actions with ", " in a fixed order. For example, if only
     * update and reset are allowed, the result is "<password label>, <reset label>". The trailing
     * separator is trimmed only when something was appended, so with nothing allowed the result is
     * an empty string.
     */
    public static String getCredentialsSummary(Context context, Account account) {
        StringBuilder sb = new StringBuilder();
        if (canUpdateAccountPassword())
            sb.append(context.getString(R.string.account_settings_password)).append(", ");
        if (canChangeAccountPassword(account))
            sb.append(context.getString(R.string.update_ews_pass)).append(", ");
        if (canResetAccountPassword())
            sb.append(context.getString(R.string.account_settings_reset_password)).append(", ");
        if (canChangeEwsLink())
            sb.append(context.getString(R.string.account_settings_change_ews_server)).append(", ");
        if (sb.length() > 0)
            sb.delete(sb.length() - ", ".length(), sb.length());
        return sb.toString();
    }

    public static boolean canChangeEwsLink() {
        return CAN_CHANGE_EWS_LINK;
    }

    /**
     * Password reset is offered only when DeviceAdminHelper reports that the OS is not a secure
     * OS.
     */
    public static boolean canResetAccountPassword() {
        final boolean secureOS = DeviceAdminHelper.isSecureOS();
        return !secureOS;
    }

    public static boolean canUpdateAccountPassword() {
        return CAN_UPDATE_ACCOUNT_PASSWORD;
    }

    /**
     * Whether password could be changed on the server.
     *
     * @param account
     *            Current account
     * @return {@code true} if password could be changed.
     */
    public static boolean canChangeAccountPassword(final Account account) {
        // Defaults to allowed. It turns false only when a provider account exists, its login
        // equals this account's username, and AppSettings disallows password changes. Any
        // exception thrown during the check is swallowed and leaves the result true.
        boolean canChangeAccountPassword = true;
        try {
            ProviderSettings.AccountInfo accountInfo = ProviderSettings.getAccount();
            if (accountInfo != null && account.getUsername().equals(accountInfo.login) && !AppSettings.isPasswordChangeAllowed())
                canChangeAccountPassword = false;
        } catch (Exception e) {

        }
        return canChangeAccountPassword;
    }

    @Override
    public void showSnackBar(final String msg) {
        // The snackbar is anchored to the frame that holds the credentials fragment.
        getSnackBar(findViewById(R.id.frame)).setText(msg).show();
    }


    public static class CredentialsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, SetUrlDialog.SetUrlDialogListener {
        /**
         * Kept as a field so that onUrlEntered and the autodiscovery callback can refresh its
         * summary after the account URL changes.
         */
        Preference mEwsLink;
        private Account mAccount;

        /**
         * Only the UUID goes into the arguments. The fragment resolves the Account itself, so a
         * recreated fragment can rebuild its state from the bundle.
         */
        public static CredentialsFragment buildFragment(final Account account) {
            CredentialsFragment instance = new CredentialsFragment();
            Bundle args = new Bundle();
            args.putString(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
            instance.setArguments(args);
            return instance;
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // The resource must be loaded before findPreference. The preference keys are looked up
            // by Keys constant names, and findPreference returns null for a key that is absent.
            addPreferencesFromResource(R.xml.account_settings_credentials);

            if (getArguments()==null || !getArguments().containsKey(ExtraKey.ACCOUNT_UUID.name()))
                throw new IllegalArgumentException("Account UUID should be presesent in arguments");
            mAccount = Preferences.getPreferences(getActivity()).getAccount(getArguments().getString(ExtraKey.ACCOUNT_UUID.name()));

            Preference resetPw = findPreference(Keys.account_reset_password.name());
            Preference changePw = findPreference(Keys.change_account_password.name());
            Preference updatePw = findPreference(Keys.update_account_password.name());
            mEwsLink = findPreference(Keys.server_link.name());
            mEwsLink.setSummary(mAccount.getUrl());
            mEwsLink.setOnPreferenceClickListener(this);

            // Listeners are attached to all four preferences first. The ones failing their can*
            // check are then removed from the screen, so they are never shown or clicked.
            resetPw.setOnPreferenceClickListener(this);
            changePw.setOnPreferenceClickListener(this);
            updatePw.setOnPreferenceClickListener(this);
            if (!canResetAccountPassword())
                getPreferenceScreen().removePreference(resetPw);
            if (!canChangeEwsLink())
                getPreferenceScreen().removePreference(mEwsLink);
            if (!canChangeAccountPassword(mAccount))
                getPreferenceScreen().removePreference(changePw);
            if (!canUpdateAccountPassword())
                getPreferenceScreen().removePreference(updatePw);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Keys.valueOf throws for any key that is not a constant name, so this listener relies
            // on being set only on the four Keys preferences. Returning false leaves the default
            // click handling in place.
            switch (Keys.valueOf(preference.getKey())) {
                case update_account_password:
                    UpdateEWSPasswordActivity.updateFromActivity(getActivity(), mAccount);
                    break;
                case change_account_password:
                    ChangeEWSPasswordActivity.changePassword(getActivity(), mAccount);
                    break;
                case account_reset_password:
                    ResetPasswordActivity.resetPassword(getActivity());
                    break;
                case server_link:
                    // Opens the URL dialog prefilled with the current autodiscover flag and URL,
                    // with this fragment as the listener and the key name as the fragment tag.
                    SetUrlDialog.getInstance(this, mAccount.isAutodiscover(), mAccount.getUrl(),
                            SetUrlDialog.Style.spinner).show(getFragmentManager(), Keys.server_link.name());
                    break;
            }
            return false;
        }

        @Override
        public void onDialogCancelled() {

        }

        @Override
        public void onUrlEntered(final boolean isAutodiscover, final String url) {
            // Builds a JwsResult from the stored credentials because autodiscovery verifies the
            // account with them.
            mAccount.setIsAutodiscover(isAutodiscover);
            JwsResult result = new JwsResult();
            result.login = mAccount.getUsername();
            result.password = mAccount.getPassword();
            result.email = mAccount.getEmail();
            result.displayName = mAccount.getName();

            // In autodiscover mode the typed url is ignored and the server URL comes from
            // verification. In manual mode the URL is stored as entered, with no check.
            if (isAutodiscover) {
                autoDiscoverUrl(result);
            } else {
                mAccount.setUrl(url);
                mEwsLink.setSummary(url);
                mAccount.setIsAutodiscover(isAutodiscover);
            }
        }

        private void autoDiscoverUrl(final JwsResult result) {
            // The progress dialog is shown before subscribing, and both the success and error
            // callbacks close it.
            ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(
                    R.string.progress_account_check, 0);
            final BaseActivity activity = (BaseActivity) getActivity();
            activity.showDialog(fragment, DialogType.PROGRESS_DIALOG.name());
            // Verification runs on the io scheduler and its result is delivered on the main
            // thread, so preference summaries and dialogs are touched only on the UI thread.
            AccountSetup.verify(getActivity(), result)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(res -> {
                                activity.closeDialog(fragment);
                                // An empty error means success, so the discovered URL is saved and
                                // shown. Otherwise the error text goes to a snackbar and the
                                // account URL is left unchanged.
                                if (StringUtils.isNullOrEmpty(res.error)) {
                                    mAccount.setUrl(res.url);
                                    mEwsLink.setSummary(res.url);
                                    mAccount.setIsAutodiscover(true);
                                } else
                                    activity.showSnackBar(res.error);
                                },
                            throwable -> {
                                // Any failure of the verification stream is logged and reported to
                                // the user as an incorrect username or password toast.
                                AppLogger.logError((Exception) throwable);
                                activity.closeDialog(fragment);
                                activity.showToast(getString(R.string.error_incorrect_username_or_password), true);
                            }

                    );
        }

        /**
         * The constant names double as preference keys, so renaming one must match the preference
         * XML.
         */
        enum Keys {
            update_account_password,
            change_account_password,
            account_reset_password,
            server_link
        }
    }
}
