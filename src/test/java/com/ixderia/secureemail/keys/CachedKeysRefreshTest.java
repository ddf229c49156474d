/*
 * Checks the daily refresh of cached keys. A key for Carol is fetched from one key directory and
 * cached; that directory is then replaced by a second one holding a new key for her. The test
 * schedules the refresh, reads the alarm the app set, and fires it by hand, first with the
 * add-new-key flow and then with the replace flow, counting Carol's keys after each run.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.model.KeyUpdateFlow;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.SyncCachedKeysService;
import com.ixderia.standin.KeyDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class CachedKeysRefreshTest {
    private static final String CAROL = "carol@127.0.0.1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Assigned inside the test; tearDown stops whichever directory was assigned last.
     */
    private KeyDirectoryServer mDirectory;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        TestAccounts.create("bob@127.0.0.1", "Secret-pass1");
    }

    @After
    public void tearDown() {
        mDirectory.stop();
    }

    /** Fires the daily alarm the app set, as AlarmManager does, and waits for the refresh to end. */
    private static void runAlarm(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The start time is taken before the service runs, so a sync time from an earlier run
        // cannot satisfy the wait.
        long start = System.currentTimeMillis();
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        // The alarm's saved intent is delivered to the service with flags 0 and start id 1.
        Robolectric.buildService(SyncCachedKeysService.class, intent).create().startCommand(0, 1);
        TestAccounts.waitFor(() -> SecureEmailApplication.getLastKeysSyncTime() >= start);
    }

    @Test
    public void dailyAlarmAddsOrReplacesCachedKeysByTheChosenFlow() throws Exception {
        // Carol's key was cached from the key directory; the directory has a new one for her now.
        mDirectory = Keys.directory(Keys.publicKey("Carol <" + CAROL + ">"));
        KeyPairInformation old = KeyManager.fetchAndImportKey(CAROL);
        // The first directory is stopped before the second is made.
        mDirectory.stop();
        mDirectory = Keys.directory(Keys.publicKey("Carol <" + CAROL + ">"));

        // Both settings are set before the task is scheduled.
        SecureEmailApplication.setUseCachedKeys(true);
        SecureEmailApplication.setCachedKeysUpdateFlowType(KeyUpdateFlow.addNewKey);
        SyncCachedKeysService.scheduleTask(mApp);
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        runAlarm(alarm);
        // With addNewKey the new key joins the cached one: 2 keys, and the old key is still found.
        assertEquals(2, KeyManager.getKeysForEmail(CAROL).size());
        assertNotNull(KeyManager.getKey(old.getKeyID()));

        SecureEmailApplication.setCachedKeysUpdateFlowType(KeyUpdateFlow.replaceKey);
        // The same alarm fired under replaceKey leaves a single key for Carol, and the old one is
        // gone.
        runAlarm(alarm);
        assertEquals(1, KeyManager.getKeysForEmail(CAROL).size());
        assertNull(KeyManager.getKey(old.getKeyID()));
    }
}
