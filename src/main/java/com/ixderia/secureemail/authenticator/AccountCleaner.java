/*
 * Lists the system accounts of this app's account type and removes each one whose "Full access"
 * token does not resolve to an account in Preferences.
 */
package com.ixderia.secureemail.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ixderia.secureemail.oldcode.Preferences;

/**
 * Helper class for removing orphaned accounts from account manager
 */
public class AccountCleaner
{
    public static void removeOrphanAccounts(Context context)
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.ixderia.secureemail.authenticator");

        for (Account systemAccount : accounts)
        {
            String uuid = AccountManager.get(context).peekAuthToken(systemAccount, "Full access");
            com.ixderia.secureemail.oldcode.Account account = Preferences.getPreferences(context).getAccount(uuid);
            if (account == null)
            {
                // removeAccount gets no callback or handler, so removal runs asynchronously and
                // its result is not checked.
                AccountManager.get(context).removeAccount(systemAccount, null, null);
            }
        }
    }
}
