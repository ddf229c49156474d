/*
 * Checks that settings published by a policy content provider are applied after a settings-changed
 * broadcast. Rows are inserted into the provider, the broadcast goes to the SettingsUpdates
 * receiver, and the SyncSettingsService it starts is run by hand. The test then waits for
 * AppSettings to reflect the rows for this app's package. A row for another package must be
 * ignored, so exporting keys stays allowed.
 */
package com.ixderia.secureemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.receiver.SettingsUpdates;
import com.ixderia.secureemail.service.SyncSettingsService;
import com.ixderia.standin.PolicySettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class PushedSettingsTest {

    @Test
    public void settingsFromThePolicyManagerAreApplied() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority so the content resolver routes the
        // apksettings URI to it.
        Robolectric.setupContentProvider(PolicySettingsProvider.class, PolicySettingsProvider.SETTINGS_AUTHORITY);
        Uri apkSettings = Uri.parse("content://" + PolicySettingsProvider.SETTINGS_AUTHORITY + "/apksettings");
        put(context, apkSettings, "com.ixderia.secureemail", "computerSyncAllowed", "0");
        put(context, apkSettings, "com.ixderia.secureemail", "maxPasswordTries", "3");
        put(context, apkSettings, "com.other.app", "exportKeysAllowed", "0");
        // Sync is allowed before the broadcast, so the later change to false shows the row was
        // applied.
        assertTrue(AppSettings.isSyncAllowed());

        // the policy manager tells the app that its settings changed
        context.sendBroadcast(new Intent("com.ixderia.policymanager.SETTINGS_CHANGED")
                .setClass(context, SettingsUpdates.class));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncSettingsService.class.getName(), sync.getComponent().getClassName());
        // Robolectric only records startService, so the service is built and started by hand with
        // the recorded intent.
        Robolectric.buildService(SyncSettingsService.class, sync).create().startCommand(0, 1);

        // The settings are applied asynchronously, so the test polls until sync is off before
        // reading the other values.
        TestAccounts.waitFor(() -> !AppSettings.isSyncAllowed());
        assertEquals(3, AppSettings.getMaxPasswordTries());
        assertTrue(AppSettings.isExportKeysAllowed());
    }

    /**
     * Inserts one row with package, key and value columns, all as strings, through the content
     * resolver.
     */
    private static void put(Context context, Uri uri, String packageName, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("key", key);
        values.put("value", value);
        context.getContentResolver().insert(uri, values);
    }
}
