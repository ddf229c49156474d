package com.ixderia.secureemail;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.standin.AccountApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Test helper: a fresh mail store per test, and accounts set up the way the setup wizard does it
 * (verified against the mail store, saved, inserted, sync turned on).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Points the Exchange replacement at an empty store folder of its own. */
    public static File freshMailStore() {
        try {
            File dir = Files.createTempDirectory("mail-store").toFile();
            System.setProperty("exchange.store.dir", dir.getAbsolutePath());
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric hands a bound service's connection a null binder: this creates the real service
     * and lets every bindService to it connect to that service's own binder, as Android does.
     */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Starts the account API stand-in and points the client at it (host, port, trust store). The
     * trust store counts only when set before the JVM's first TLS connection; the stand-in's
     * certificate stays the same for the whole JVM.
     */
    public static AccountApiServer accountApi() {
        AccountApiServer server = new AccountApiServer(0);
        try {
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, String> property : server.clientProperties().entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
        return server;
    }

    /** Sets up an account for the address; its mailbox is made at this first connect. */
    public static Account create(String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        JwsResult result = AccountSetup.verify(context, new JwsResult(email, password)).toBlocking().single();
        if (result.error != null) {
            throw new IllegalStateException(result.error);
        }
        AccountSetup setup = new AccountSetup(context);
        setup.setTipsShown(true);
        Account account = setup.saveAccount(result.login, result.displayName, result.url, result.email,
                password, true);
        setup.insertAccount();
        setup.finishSetup();
        return account;
    }
}
