package com.ixderia.secureemail.account;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.DatabaseContract.Tables.UserColumn;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AutodiscoverUtil;
import com.ixderia.secureemail.util.PreferenceFiles;
import com.ixderia.secureemail.util.StringUtils;

import rx.Observable;

/**
 * Model of the account setup wizard. verify checks the credentials against the mail server and
 * finds its URL; saveAccount creates the account from the result, insertAccount gives it its
 * database row and finishSetup turns on its sync. Until finishSetup has run the account counts as
 * unsaved, and discardAccount removes whatever was created.
 */
public class AccountSetup {

    /**
     * Implemented by the wizard screen that shows the steps.
     */
    public interface NavigationListener {
        void goNext();

        void goPrevious();
    }

    private final Context mContext;
    private NavigationListener mNavigationListener;
    private Account mAccount;
    private boolean mTipsShown;
    private boolean mSaved;

    public AccountSetup(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Emits the result once checked: on success url, email and displayName are filled; otherwise
     * error holds the text to show. Runs the server requests on the subscribing thread.
     */
    @SuppressWarnings("unchecked")
    public static Observable<JwsResult> verify(Context context, JwsResult result) {
        return Observable.just(result)
                .map(JwsResultExtractor.getInstance())
                .map(JwsSignupMapper.create(result, context.getApplicationContext()));
    }

    /**
     * Completes the result from the login (an address login is also the address, its local part
     * the name) and looks for the server URL with these credentials. True when it was found.
     */
    static Boolean extractResult(JwsResult result) {
        result.error = null;
        if (StringUtils.isNullOrEmpty(result.email) && result.login != null && result.login.contains("@")) {
            result.email = result.login.trim().toLowerCase();
        }
        if (StringUtils.isNullOrEmpty(result.displayName) && !StringUtils.isNullOrEmpty(result.email)) {
            result.displayName = result.email.substring(0, result.email.indexOf('@'));
        }
        return AutodiscoverUtil.discoverServerUrl(result);
    }

    /**
     * Turns a failed check into the text shown to the user: wrong credentials or no server found.
     */
    static JwsResult handleVerification(JwsResult result, Context context, Boolean verified) {
        if (verified != null && verified) {
            result.error = null;
        } else if (AutodiscoverUtil.UNAUTHORIZED.equals(result.error)) {
            result.error = context.getString(R.string.error_incorrect_username_or_password);
        } else {
            result.error = context.getString(R.string.cannot_connect_to_server);
        }
        return result;
    }

    /**
     * Applies the account service's status to the result: its principal name is the address, and
     * a missing or suspended mailbox carries the service's message as error.
     */
    static JwsResult handleStatus(JwsResult result, ExchangeStatus status) {
        if (!StringUtils.isNullOrEmpty(status.upn)) {
            result.email = status.upn;
        }
        if (status.active == null || !status.active.email) {
            result.error = status.message;
        }
        return result;
    }

    public void setNavigationListener(NavigationListener listener) {
        mNavigationListener = listener;
    }

    public void next() {
        if (mNavigationListener != null) {
            mNavigationListener.goNext();
        }
    }

    public void previous() {
        if (mNavigationListener != null) {
            mNavigationListener.goPrevious();
        }
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Whether the first-run tips count as seen for the account saved next.
     */
    public void setTipsShown(boolean tipsShown) {
        mTipsShown = tipsShown;
        if (mAccount != null) {
            mAccount.setTipsShown(tipsShown);
        }
    }

    /**
     * Creates and stores the account, and registers it with the system account manager under the
     * login, holding the password.
     */
    public Account saveAccount(String login, String displayName, String url, String email, String password,
                               boolean isAutodiscover) {
        Preferences preferences = Preferences.getPreferences(mContext);
        mAccount = preferences.newAccount();
        mAccount.setUsername(login);
        mAccount.setName(displayName);
        mAccount.setEmail(email);
        mAccount.setUrl(url);
        mAccount.setIsAutodiscover(isAutodiscover);
        mAccount.setTipsShown(mTipsShown);
        mAccount.save(preferences);
        mAccount.saveToAccountManager(mContext, password);
        // the description defaults to the address; setting it tells the screens about the account
        mAccount.setDescription(email);
        return mAccount;
    }

    /**
     * Loads the account's settings from a backup file (as PreferenceFiles writes it) over the new
     * account; the password stays the verified one.
     */
    public void checkPassword(String backupFile) {
        if (mAccount != null && !StringUtils.isNullOrEmpty(backupFile)) {
            PreferenceFiles.loadAccountPreferences(mAccount, backupFile);
        }
    }

    /**
     * Adds the account's row to the database; its row id becomes the account id.
     */
    public void insertAccount() {
        ContentValues values = new ContentValues();
        values.put(UserColumn.passphraseTries.name(), 0);
        Uri uri = mContext.getContentResolver().insert(SecureEmailContentProvider.userUri, values);
        if (uri != null) {
            mAccount.setId(Preferences.getPreferences(mContext), ContentUris.parseId(uri));
        }
    }

    /**
     * Turns on sync and push for the account and tells the screens about it. From here on the
     * account counts as saved.
     */
    public void finishSetup() {
        mAccount.turnOnAutoSync(mContext);
        SecureEmailApplication.setServicesEnabled(mContext);
        SecureEmailApplication.getNotificationController(mAccount.getUuid()).refresh();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ACCOUNTS_CHANGED.name()));
        mSaved = true;
    }

    public boolean isSaved() {
        return mSaved;
    }

    public void updateDescription(String description) {
        mAccount.setDescription(description);
    }

    /**
     * Removes the account made so far: system account, database row and settings. Nothing happens
     * when no account was made.
     */
    public void discardAccount() {
        if (mAccount == null) {
            return;
        }
        Account account = mAccount;
        mAccount = null;
        mSaved = false;
        account.removeFromAccountManager(mContext);
        if (account.getId() != -1) {
            mContext.getContentResolver().delete(SecureEmailContentProvider.clearAccountUri,
                    UserColumn._id.name() + " = ?", new String[]{String.valueOf(account.getId())});
        }
        Preferences.getPreferences(mContext).deleteAccount(account);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ACCOUNTS_CHANGED.name()));
    }
}
