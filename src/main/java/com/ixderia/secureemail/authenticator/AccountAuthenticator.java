/*
 * Account-manager authenticator for this app's accounts. Adding an account and asking for a
 * missing token both answer with a KEY_INTENT bundle that opens CreateAccountActivity. That bundle
 * carries the authenticator response and an IS_ADDING_NEW_ACCOUNT flag that tells the two cases
 * apart. The cached auth token holds the app's account uuid: getAuthToken returns it, and
 * getAccountRemovalAllowed broadcasts it so the app can delete its own copy of a removed account.
 */
package com.ixderia.secureemail.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixderia.secureemail.activity.CreateAccountActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.util.StringUtils;

public class AccountAuthenticator extends AbstractAccountAuthenticator
{
    private Context context;

    public AccountAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException
    {
        // Returns an intent instead of a result, so the account manager launches
        // CreateAccountActivity.
        return createAddAccountBundle(response, accountType, authTokenType, true);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
    {
        final AccountManager am = AccountManager.get(context);

        Bundle result;
        // peekAuthToken reads only the cached token and makes no request; the same token type
        // "Full access" is how AccountCleaner and SyncAdapter look up the local account uuid.
        String uuid = am.peekAuthToken(account, authTokenType);

        if (StringUtils.isNullOrEmpty(uuid))
        {
            String password = am.getPassword(account);
            if (password != null)
            {
            }
        }

        // A cached token is returned directly with the account name and type. Otherwise the caller
        // is sent to CreateAccountActivity with IS_ADDING_NEW_ACCOUNT false.
        if (!StringUtils.isNullOrEmpty(uuid))
        {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, uuid);
            return result;
        }
        else
        {
            return createAddAccountBundle(response, account.type, authTokenType, false);
        }
    }

    private Bundle createAddAccountBundle(AccountAuthenticatorResponse response, String accountType, String authTokenType, boolean isAddingNewAccount)
    {
        final Intent intent = new Intent(context, CreateAccountActivity.class);
        // The response travels with the intent so the activity can deliver its result to whoever
        // called the account manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(ExtraKey.ACCOUNT_TYPE.name(), accountType);
        intent.putExtra(ExtraKey.AUTH_TYPE.name(), authTokenType);
        intent.putExtra(ExtraKey.IS_ADDING_NEW_ACCOUNT.name(), isAddingNewAccount);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        // The token type string serves as its own label.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
            throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException
    {
        // call super method
        Bundle bundle = super.getAccountRemovalAllowed(response, account);

        // only when the account is removed
        if (bundle != null && bundle.containsKey(AccountManager.KEY_BOOLEAN_RESULT) && !bundle.containsKey(AccountManager.KEY_INTENT)
                && bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        {
            // The token is read here, before the system removes the account and its tokens, using
            // the same "Full access" type the other classes use.
            String uuid = AccountManager.get(context).peekAuthToken(account, "Full access");
            Intent in = new Intent(AppEvent.SECUREEMAIL_DELETE_ACCOUNT.name());
            in.putExtra(ExtraKey.ACCOUNT_UUID.name(), uuid);
            // A global broadcast carrying the uuid, which is null if no token was cached.
            context.sendBroadcast(in);
        }

        return bundle;
    }
}
