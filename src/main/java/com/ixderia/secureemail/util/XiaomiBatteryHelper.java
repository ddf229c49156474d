/*
 * Deals with battery restrictions that can stop the app in the background. It builds intents for
 * the platform's battery optimization screens. On devices with the power-keeper package, it reads
 * and writes that package's configuration provider to check or set the app's background
 * restriction. Any uncertainty in the check is treated as whitelisted.
 */
package com.ixderia.secureemail.util;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixderia.securecontacts.SecurePackUtils;

public class XiaomiBatteryHelper {
    /**
     * Content URIs of the power-keeper configuration provider: one table holds global settings,
     * the other per-package settings.
     */
    public static final Uri GLOBAL_FEATURE_URI = Uri.parse("content://com.miui.powerkeeper.configure/GlobalFeatureTable");
    public static final Uri USER_TABLE_URI = Uri.parse("content://com.miui.powerkeeper.configure/userTable");


    @TargetApi(Build.VERSION_CODES.M)
    public static Intent getBatteryOptimizationIntent(Context context, boolean forceOpenPowerSettings) {
        Intent intent = new Intent();
        String packageName = context.getPackageName();

        // If the app is already exempt, or the caller forces it, the general optimization settings
        // list opens; otherwise the system dialog asks to exempt this package directly.
        if (forceOpenPowerSettings || isIgnoringBatteryOptimizations2(context)) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations2(Context context) {
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return pm.isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean isXiaomiWhitelisted(Context context) {
        final String TAG = "XiaomiChecker";
        // Without the power-keeper package there is no such restriction to check, so the app
        // counts as allowed.
        if (!SecurePackUtils.isAppInstalled(context, "com.miui.powerkeeper")) {

            AppLogger.logDebug(TAG, "Looks like device is not Xiaomi.");
            return true;
        }


        // Step one reads the global userConfigureStatus row; a value of "disable" means no
        // per-package check is needed.
        try {
            Cursor cursor = context.getContentResolver().query (
                    GLOBAL_FEATURE_URI,
                    new String[] { "configureParam" }, "configureName = ?",
                    new String[] { "userConfigureStatus" }, null);

            // A null cursor means the provider or table gave nothing back, which is treated as
            // allowed.
            if (cursor == null) {
                AppLogger.writeLocalLog(TAG, "Column userConfigureStatus is absent");
                return true;
            }

            if (cursor.moveToFirst()) {
                String configureParam = cursor.getString (cursor.getColumnIndex ("configureParam"));
                AppLogger.logDebug(TAG, "configureParam = " + configureParam);
                if ("disable".equalsIgnoreCase(configureParam)) {
                    AppLogger.logDebug(TAG, "Doze mode (Xiaomi) is disabled");
                    return true;
                }
            }
            cursor.close();
        }
        catch (Exception ex) {
            // Any failure querying the global table is read as a device without this restriction
            // and counts as allowed.
            AppLogger.logDebug(TAG, "Looks like device is not Xiaomi.");
            ex.printStackTrace();
            return true;
        }

        // No Doze mode - check app in white list

        try {
            // Step two reads this package's bgControl in the per-package table; only "noRestrict"
            // counts as whitelisted, and a null cursor or missing row falls through to false.
            Cursor cursor = context.getContentResolver().query(
                                      USER_TABLE_URI,
                                      new String[] { "bgControl" }, "pkgName = ?",
                                      new String[] { context.getPackageName() }, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String bgControl = cursor.getString (cursor.getColumnIndex ("bgControl"));
                    AppLogger.logDebug(TAG, "bgControl for " + context.getPackageName() + " = " + bgControl);

                    if ("noRestrict".equalsIgnoreCase(bgControl)) {
                        AppLogger.logDebug(TAG, "App is in white list");
                        return true;
                    }
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            // A failed lookup is also treated as allowed, so false comes only when this query
            // completed without reporting noRestrict.
            AppLogger.logException(TAG, "Unable to get bgControl for " + context.getPackageName(), ex);
            return true;
        }

        AppLogger.logDebug(TAG, "App is not in white list");
        return false;
    }


    /**
     * Writes bgControl = noRestrict for this package; returns true only when exactly one row was
     * updated, so a missing row or any exception gives false.
     */
    public static boolean addToWhitelist(Context context) {
        final String TAG = "XiaomiChecker";

        try {
            ContentValues cv = new ContentValues();
            cv.put("bgControl", "noRestrict");
            int i = context.getContentResolver().update(USER_TABLE_URI, cv, "pkgName = ?", new String[] { context.getPackageName() });
            boolean result = (i == 1);
            AppLogger.logDebug(TAG, result ? "App was added to white list" : "Unable to add app to white list");
            return result;
        }
        catch (Exception ex) {
            AppLogger.logException(TAG, "Unable to add app to white list", ex);
        }
        return false;
    }

    /**
     * Opens the power-hide app list by intent action; if starting it throws, the exception is
     * logged and nothing else happens.
     */
    public static void openPowerHideList(Context context) {
        final String TAG = "XiaomiChecker";
        try {
            context.startActivity(new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST"));
        }
        catch (Exception ex) {
            AppLogger.logException(TAG, "Unable to start miui.intent.action.POWER_HIDE_MODE_APP_LIST", ex);
        }
    }
}
