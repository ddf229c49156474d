package com.ixderia.secureemail.keys;

import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.standin.KeyDirectoryServer;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helper for the key screens: an empty keystore, small key pairs, waiting for slow work. */
final class Keys {

    private Keys() {
    }

    /**
     * Robolectric makes an application per test, but the app's process-wide state lives on in the
     * test JVM: the local broadcasts start afresh, without the receivers of earlier tests' screens,
     * which are never closed; the keystore is emptied; and the notification controllers, which
     * hold the first application as theirs, are pointed at this test's application (else they
     * find no account).
     */
    static void reset() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        KeyManager.deleteAllKeys();
        Application app = RuntimeEnvironment.getApplication();
        Field context = NotificationController.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        Field manager = NotificationController.class.getDeclaredField("notificationManager");
        manager.setAccessible(true);
        manager.set(null, NotificationManagerCompat.from(app));
    }

    /**
     * The account API stand-in, as TestAccounts.accountApi starts it. Its certificate is trusted
     * for the JVM's default TLS too, which an earlier test may have set up before the trust store
     * was named.
     */
    static AccountApiServer accountApi() throws Exception {
        AccountApiServer api = TestAccounts.accountApi();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(api.getTrustStore())) {
            trusted.load(in, AccountApiServer.TRUST_STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return api;
    }

    /**
     * The key directory on 127.0.0.1:389, the port LdapUtils dials, serving the given keys.
     */
    static KeyDirectoryServer directory(String... armoredKeys) throws Exception {
        KeyDirectoryServer directory = new KeyDirectoryServer();
        whenFree(directory::start);
        for (String key : armoredKeys) {
            directory.publishKey(key, null);
        }
        return directory;
    }

    /** The web host of the app's connectivity check (127.0.0.1:80): the app is online while it runs. */
    static FeedServer online() throws Exception {
        FeedServer web = new FeedServer();
        whenFree(web::start);
        return web;
    }

    private interface Start {
        void start() throws Exception;
    }

    /** Starts a server on its fixed port; waits while another test run on this machine holds the port. */
    private static void whenFree(Start start) throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                start.start();
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Presses the positive button of the dialog shown under the tag. */
    static void confirm(FragmentActivity activity, String tag) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small key pair in the app's keystore for the user id, as key creation stores one. */
    static KeyPairInformation pair(String userId, String passphrase) throws Exception {
        KeyGenParams params = new KeyGenParams();
        params.email = userId;
        params.comment = passphrase;
        params.keySize = 1024;
        return KeyManager.generateKeyPair(params);
    }

    /** Someone else's public key: made as a pair, exported, and the pair removed again. */
    static String publicKey(String userId) throws Exception {
        KeyPairInformation pair = pair(userId, "their passphrase");
        String armored = KeyManager.exportPublicKey2(pair.getKeyID());
        KeyManager.deleteKey(pair.getKeyID());
        return armored;
    }

    /**
     * Like TestAccounts.runServicesUntil, with room for a key of the app's own size to be made:
     * starts each start request of the service as Android would, until the condition holds.
     */
    static void runService(Class<? extends Service> service, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && service.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
