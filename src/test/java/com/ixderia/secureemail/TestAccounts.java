package com.ixderia.secureemail;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.account.AccountSetup;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.authenticator.SESyncService;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.di.AppComponentHolder;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: a fresh mail store per test, and accounts set up the way the setup wizard does it
 * (verified against the mail store, saved, inserted, sync turned on).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /**
     * A device starts each run in a new process, but Robolectric keeps the app's static fields from
     * test to test. This hands the app's process-wide singletons to this test's application: a new
     * database behind the content provider, the notification manager and the sync adapter; the
     * local broadcasts start afresh, without the receivers of earlier tests' screens, which are
     * never closed; and the device's keystore is emptied.
     */
    public static void freshProcess() {
        Context context = RuntimeEnvironment.getApplication();
        AppComponentHolder.initComponent(context);
        Robolectric.setupContentProvider(SecureEmailContentProvider.class, "com.ixderia.secureemail");
        try {
            setStatic(NotificationController.class, "appContext", context);
            setStatic(NotificationController.class, "notificationManager", NotificationManagerCompat.from(context));
            setStatic(SESyncService.class, "syncAdapter", null);
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            KeyManager.deleteAllKeys();
        } catch (ReflectiveOperationException | PGPException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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

    /** Starts the web host of the app's connectivity check (its name is mapped by stubs/hosts). */
    public static FeedServer web() throws IOException {
        FeedServer web = new FeedServer();
        web.start();
        return web;
    }

    /**
     * Starts the account API stand-in and points the client at it (host, port, trust store). The
     * JVM's default TLS (HttpsURLConnection) is made to trust it too: an earlier test may have set
     * that up before, or with the certificate of another sandbox's stand-in.
     */
    public static AccountApiServer accountApi() {
        AccountApiServer server = new AccountApiServer(0);
        try {
            server.start();
            for (Map.Entry<String, String> property : server.clientProperties().entrySet()) {
                System.setProperty(property.getKey(), property.getValue());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(server.getTrustStore())) {
                trusted.load(in, AccountApiServer.TRUST_STORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for work the app hands to other threads. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits as waitFor does, meanwhile starting each service of the given classes that the app asked
     * to start, as Android would; other start requests are dropped.
     */
    @SafeVarargs
    public static void runServicesUntil(java.util.concurrent.Callable<Boolean> condition,
                                        Class<? extends Service>... services) {
        waitFor(() -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                for (Class<? extends Service> service : services) {
                    if (service.getName().equals(intent.getComponent().getClassName())) {
                        Robolectric.buildService(service, intent).create().startCommand(0, 1);
                    }
                }
            }
            return condition.call();
        });
    }

    /** Sets up the account as create does, known to the account API stand-in with the same password. */
    public static Account create(AccountApiServer api, String email, String password) {
        api.addAccount(email, password);
        return create(email, password);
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

    /** The launcher opens the main screen; its lists bind the message service as on a device. */
    public static SEMainActivity openMain() {
        bindable(MessageControlService.class);
        return Robolectric.buildActivity(SEMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
    }

    /** The fragment of this type among the screen's fragments and their children, or null. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs a sync of the account as Android's sync manager does: it binds the sync adapter service
     * and starts a sync, calling as the system.
     */
    public static void requestSync(Account account) throws RemoteException {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setClass(context, SESyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SESyncService.class, bind).create().get().onBind(bind));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, "com.ixderia.secureemail", account.getFromAccountManager(context), new Bundle());
    }
}
