/*
 * Gives two lazily created shared PGP key stores, a persistent one and a temporary one, each kept
 * in its own file under the app's files directory. A store is opened from its path and the
 * device's ANDROID_ID, with positive certification, auto-save, a version header and maximum trust
 * 127. If opening fails and a store file exists, that file is deleted and opening is tried again.
 * One static lock guards instance creation and store opening.
 */
package com.ixderia.secureemail.pgp.keys;

import android.content.Context;
import android.provider.Settings;

import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;

import java.io.File;

public class KeystoreFactory {
    /**
     * Shared by all instances and static getters. Java monitors are reentrant, so initKeyStore can
     * reach initKeyStore again through recreateKeyStore while still holding it.
     */
    private static final Object lock = new Object();

    private static KeystoreFactory defaultInstance;
    private static KeystoreFactory tempInstance;
    /**
     * Null until opened, after a failed open or after purgeKeyStore; getKeyStore retries the open.
     */
    private KeyStore keyStore;

    private final boolean temporary;
    private final Context context;

    private KeystoreFactory(boolean temporary) {
        this(temporary, SecureEmailApplication.getInstance());
    }

    private KeystoreFactory(boolean temporary, Context context) {
        this.context = context;
        this.temporary = temporary;
        initKeyStore();
    }

    private void initKeyStore() {
        synchronized (lock) {
            try {
                // ANDROID_ID is device-specific, so a store file from another device is unlikely
                // to open and would take the delete-and-retry path.
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                keyStore = new KeyStore(keyStorePath(), deviceId);
                keyStore.setDefaultKeyCertificationType(KeyStore.KeyCertificationType.PositiveCertification);
                keyStore.setAutoSave(true);
                keyStore.setAsciiVersionHeader("Secure Email v" + SecureEmailApplication.getAppVersion());
                keyStore.setMaxTrustedValue(Byte.MAX_VALUE);
                AppLogger.logDebug("KeystoreFactory", "Keystore successfully inited.");
            } catch (Exception ex) {
                AppLogger.logException("KeystoreFactory", "Error opening keystore.", ex);
                recreateKeyStore();
            }
        }
    }

    private void recreateKeyStore() {
        File keyStoreFile = new File(keyStorePath());

        // Opened again only when an unreadable file was removed, so a failure with no file, or
        // with a file that stays, ends here and leaves the store unopened.
        if (keyStoreFile.exists()) {
            FileUtil.deleteRecursively(keyStoreFile);
            if (!keyStoreFile.exists()) {
                initKeyStore();
            }
        }
    }

    private String keyStorePath() {
        // Example: a temporary factory uses <filesDir>/temp.keystore, any other uses
        // <filesDir>/public.keystore.
        return context.getFilesDir().getAbsolutePath() + (temporary ? "/temp.keystore" : "/public.keystore");
    }

    public KeyStore getKeyStore() {
        // Reopens lazily; the result can still be null if opening fails again.
        if (keyStore == null) {
            initKeyStore();
        }

        return keyStore;
    }

    public void purgeKeyStore() {
        // A purge error is only printed; the reference is cleared regardless.
        if (keyStore != null) {
            try {
                keyStore.purge();
            } catch (PGPException ex) {
                ex.printStackTrace();
            }

            keyStore = null;
        }

        // The file is deleted even when no store was open, so the next getKeyStore starts from an
        // empty store.
        FileUtil.deleteRecursively(new File(keyStorePath()));
    }

    /**
     * Gets the shared instance, creating it with the application context if needed.
     *
     * @return factory
     */
    public static KeystoreFactory getDefault() {
        synchronized (lock) {
            // getDefault and getInstance share defaultInstance, so whichever runs first fixes the
            // context and later context arguments are ignored.
            if (defaultInstance == null) {
                defaultInstance = new KeystoreFactory(false);
            }
        }

        return defaultInstance;
    }

    /**
     * Gets the shared instance, creating it with the given context if needed.
     *
     * @param context context
     * @return factory
     */
    public static KeystoreFactory getInstance(Context context) {
        synchronized (lock) {
            if (defaultInstance == null) {
                defaultInstance = new KeystoreFactory(false, context);
            }
        }

        return defaultInstance;
    }

    /**
     * Gets the instance backed by the temporary key store.
     *
     * @return factory
     */
    public static KeystoreFactory getTemporary() {
        synchronized (lock) {
            if (tempInstance == null) {
                tempInstance = new KeystoreFactory(true);
            }
        }

        return tempInstance;
    }
}
