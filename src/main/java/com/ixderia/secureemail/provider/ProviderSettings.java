/*
 * Reads account details and settings from content providers through the application's content
 * resolver. getAccount and getApkSettings query cursors and close them in finally blocks, while
 * getCommonSettings calls a provider method that returns a Bundle. A failed query yields null or
 * an empty result instead of an exception, so callers must handle missing data.
 */
package com.ixderia.secureemail.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.StringUtils;

import java.util.HashMap;

public class ProviderSettings {
    private static final Uri APK_SETTINGS_URI = Uri.parse("content://com.ixderia.policymanager.contentprovider.SettingsProvider/apksettings");
    private static final Uri SETTINGS_URI = Uri.parse("content://com.ixderia.policymanager.contentprovider.SettingsProvider");
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.ixderia.policymanager.contentprovider.AccountProvider/account");

    public static class AccountInfo {
        public enum Region {
            Canada(6), Netherlands(7), Singapore(5);
            private int code;

            private Region(int code) {
                this.code = code;
            }

            /**
             * Parses the code as an integer and compares it with each region's code. "6" gives
             * Canada, while null, "", "abc" or an unmatched number such as "9" give null.
             */
            public static Region fromCode(String code) {
                if (!StringUtils.isNullOrEmpty(code)) {
                    try {
                        int value = Integer.parseInt(code);
                        for (Region region: Region.values()) {
                            if (region.code == value) {
                                return region;
                            }
                        }
                    } catch (NumberFormatException _ignore) {}
                }

                return null;
            }
        }

        public Region region;
        public String login;
        public String password;
    }

    public static AccountInfo getAccount() {
        Cursor cursor = null;
        AccountInfo result = null;
        try {
            ContentResolver resolver = getResolver();
            cursor = resolver.query(ACCOUNT_URI, null, null, null, null);
            // Only the first row is read; a null or empty cursor leaves result null.
            if (cursor != null && cursor.moveToFirst()) {
                result = new AccountInfo();
                result.login = cursor.getString(cursor.getColumnIndex("login"));
                result.password = cursor.getString(cursor.getColumnIndex("password"));
                result.region = AccountInfo.Region.fromCode(cursor.getString(cursor.getColumnIndex("region")));
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the key/value settings stored for this package by the settings provider.
     * Any failure to query the provider results in an empty map.
     */
    public static HashMap<String, String> getApkSettings() {
        Cursor cursor = null;
        HashMap<String, String> settings = new HashMap<>();
        try {
            ContentResolver resolver = getResolver();
            // If the query throws, cursor stays null, so the read phase below is skipped and the
            // empty map is returned.
            cursor = resolver.query(
                    APK_SETTINGS_URI,
                    new String[]{"key", "value"},
                    "package = ?",
                    new String[] { "com.ixderia.secureemail" },
                    null);
        } catch (Exception ignored) {
        }

        // This try has no catch, so an exception while reading rows propagates to the caller after
        // the cursor is closed.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A later row with the same key overwrites an earlier one.
                    settings.put(
                            cursor.getString(cursor.getColumnIndex("key")),
                            cursor.getString(cursor.getColumnIndex("value"))
                    );
                } while (cursor.moveToNext());

                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return settings;
    }

    public static Bundle getCommonSettings() {
        Bundle result;
        try {
            // "CommonSettings" names a method on the provider side. Both a null result and an
            // exception fall through to a new empty Bundle, so callers never receive null.
            result = getResolver().call(SETTINGS_URI, "CommonSettings", null, null);
            if (result != null) {
                return result;
            }
        } catch (Exception ignored) {
        }

        return new Bundle();
    }

    /**
     * Every lookup goes through the application singleton's resolver and does not depend on an
     * activity context.
     */
    private static ContentResolver getResolver() {
        return SecureEmailApplication.getInstance().getContentResolver();
    }
}
