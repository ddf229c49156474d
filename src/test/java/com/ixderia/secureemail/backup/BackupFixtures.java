package com.ixderia.secureemail.backup;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.keys.KeyManager;

import java.util.concurrent.Callable;

/** Small keys (for speed), started services, and waiting on the app's worker threads. */
final class BackupFixtures {

    private BackupFixtures() {
    }

    /**
     * The key store is a static of the app that outlives Robolectric's per-test application:
     * emptied first so that each test starts with the keys it makes.
     */
    static void noKeys() throws Exception {
        KeyManager.deleteAllKeys();
    }

    /** A 1024-bit key pair in the app's key store, made as the key creation makes it. */
    static long key(String userId, String passphrase) throws Exception {
        KeyGenParams params = new KeyGenParams();
        params.keySize = 1024;
        params.email = userId;
        params.comment = passphrase;
        return KeyManager.generateKeyPair(params).getKeyID();
    }

    /** The last start of that service the app asked Android for, or null. */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
