package com.ixderia.secureemail.oldcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of accounts, kept in the app's default shared preferences. Each Account stores its
 * own fields under "<uuid>.<name>" keys; "accountUuids" lists the saved accounts in the order they
 * were added. Account objects are created once per uuid and reused, so state kept in memory (the
 * passphrase cache) survives between calls.
 */
public class Preferences {
    private static final String ACCOUNT_UUIDS_KEY = "accountUuids";
    private static final String DEFAULT_ACCOUNT_KEY = "defaultAccountUuid";
    private static final String FIRST_LAUNCH_KEY = "isFirstLaunch";

    private static Preferences sPreferences;

    private final Context mContext;
    private final SharedPreferences mStorage;
    private final Map<String, Account> mAccounts = new HashMap<>();

    private Preferences(Context context) {
        mContext = context;
        mStorage = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One registry per application; a new application context (a restarted process) gets a new
     * one.
     */
    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sPreferences == null || sPreferences.mContext != appContext) {
            sPreferences = new Preferences(appContext);
        }
        return sPreferences;
    }

    public SharedPreferences getPreferences() {
        return mStorage;
    }

    /**
     * A new account is not listed until its first save; from then on this same object is returned.
     */
    public synchronized Account newAccount() {
        Account account = new Account(mContext);
        mAccounts.put(account.getUuid(), account);
        return account;
    }

    /**
     * The saved accounts, in the order of "accountUuids".
     */
    public synchronized Account[] getAccounts() {
        List<Account> accounts = new ArrayList<>();
        for (String uuid : mStorage.getString(ACCOUNT_UUIDS_KEY, "").split(",")) {
            if (uuid.length() > 0) {
                Account account = mAccounts.get(uuid);
                if (account == null) {
                    account = new Account(this, uuid);
                    mAccounts.put(uuid, account);
                }
                accounts.add(account);
            }
        }
        return accounts.toArray(new Account[accounts.size()]);
    }

    /**
     * Saved accounts that are still registered with the system account manager, which the sync
     * services work through.
     */
    public List<Account> getAvailableAccounts() {
        List<Account> available = new ArrayList<>();
        for (Account account : getAccounts()) {
            if (account.getFromAccountManager(mContext) != null) {
                available.add(account);
            }
        }
        return available;
    }

    /**
     * Null when no saved account has this uuid.
     */
    public Account getAccount(String uuid) {
        if (uuid != null) {
            for (Account account : getAccounts()) {
                if (account.getUuid().equals(uuid)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * The user name is the login of the system account, compared ignoring case.
     */
    public Account getAccountByUserName(String userName) {
        if (userName != null) {
            for (Account account : getAccounts()) {
                if (userName.equalsIgnoreCase(account.getUsername())) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the first saved account when no default was chosen or the chosen one is gone.
     * Null when there are no accounts.
     */
    public Account getDefaultAccount() {
        Account account = getAccount(mStorage.getString(DEFAULT_ACCOUNT_KEY, null));
        if (account == null) {
            Account[] accounts = getAccounts();
            if (accounts.length > 0) {
                account = accounts[0];
            }
        }
        return account;
    }

    public void setDefaultAccount(Account account) {
        mStorage.edit().putString(DEFAULT_ACCOUNT_KEY, account.getUuid()).apply();
    }

    /**
     * Removes the account's settings; a default pointing at it is cleared.
     */
    public void deleteAccount(Account account) {
        account.delete(this);
        synchronized (this) {
            mAccounts.remove(account.getUuid());
        }
        if (account.getUuid().equals(mStorage.getString(DEFAULT_ACCOUNT_KEY, null))) {
            mStorage.edit().remove(DEFAULT_ACCOUNT_KEY).apply();
        }
    }

    /**
     * True until the first-run screens have been shown once.
     */
    public boolean isFirstLaunch() {
        return mStorage.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    public void setLaunched() {
        mStorage.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply();
    }
}
