package com.ixderia.secureemail.keys;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.standin.KeyDirectoryServer;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.util.concurrent.Callable;

/** Test helper for the key screens: the stand-ins, small key pairs, waiting for slow work. */
final class Keys {

    private Keys() {
    }

    /**
     * The account API stand-in (TestAccounts.accountApi) knowing the user's account; the keys the
     * app sends it are published in the key directory.
     */
    static AccountApiServer accountApi(KeyDirectoryServer directory, String email, String password) {
        AccountApiServer api = TestAccounts.accountApi();
        api.addKeyPublishListener((address, name, key) -> directory.publishKey(key, address));
        api.addAccount(email, password);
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
