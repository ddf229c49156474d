/*
 * Lets tests reach the app's own account authenticator, which Robolectric's account manager never
 * calls. authenticator() finds the service the manifest declares for the authenticator action,
 * creates it and returns its binder as an IAccountAuthenticator. Response collects what the
 * authenticator answers and turns an error into a test failure. ShadowRemoval uses both, asking
 * for removal approval on every removeAccount before Robolectric's own removal runs.
 */
package com.ixderia.secureemail.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Android's account manager service reaches an app's authenticator through the service that
 * declares it; Robolectric's account manager does not. This plays that part.
 */
final class SystemAccounts {

    private SystemAccounts() {
    }

    /** Binds the service the manifest declares for AccountManager.ACTION_AUTHENTICATOR_INTENT. */
    static IAccountAuthenticator authenticator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // A missing declaration makes resolveService return null, which ends in a
        // NullPointerException on the next line.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // asSubclass throws ClassCastException if the declared class is not a Service.
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        // ACCOUNT_MANAGER is the permission Android's account manager holds when it calls
        // authenticators; it is granted before the binder is handed out.
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
    }

    /** Receives the authenticator's answer. */
    static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Stays null until the authenticator answers through onResult.
         */
        Bundle result;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // An authenticator error fails the test at once, with the authenticator's message.
            throw new AssertionError(message);
        }
    }

    /** Asks the authenticator before a removal, as Android does. */
    @Implements(AccountManager.class)
    public static class ShadowRemoval extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                                                              Handler handler) {
            try {
                // The answer is not read: removal goes ahead either way, and the call only runs
                // the authenticator's removal check.
                authenticator().getAccountRemovalAllowed(new Response(), account);
            } catch (Exception e) {
                // Wraps the checked exceptions from binding, because the overridden method
                // declares none.
                throw new IllegalStateException(e);
            }
            return super.removeAccount(account, callback, handler);
        }
    }
}
