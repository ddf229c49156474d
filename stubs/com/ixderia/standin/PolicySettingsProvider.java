// Stand-in for the policy manager app's providers (com.ixderia.policymanager.contentprovider.SettingsProvider and .AccountProvider) that ProviderSettings reads.
package com.ixderia.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

/**
 * Keeps what the policy manager pushes in an in-memory database, set with insert, update and
 * delete on the URIs it is read from:
 * <ul>
 * <li>content://...SettingsProvider/apksettings: rows (package, key, value), one value per
 * package and key;</li>
 * <li>content://...SettingsProvider: the common settings (key, value), returned as strings by the
 * provider method "CommonSettings";</li>
 * <li>content://...AccountProvider/account: the account rows (login, password, region code).</li>
 * </ul>
 * A test registers one instance per authority, e.g.
 * Robolectric.setupContentProvider(PolicySettingsProvider.class, SETTINGS_AUTHORITY).
 */
public class PolicySettingsProvider extends ContentProvider {
    public static final String SETTINGS_AUTHORITY = "com.ixderia.policymanager.contentprovider.SettingsProvider";
    public static final String ACCOUNT_AUTHORITY = "com.ixderia.policymanager.contentprovider.AccountProvider";
    public static final String METHOD_COMMON_SETTINGS = "CommonSettings";

    private static final int COMMON_SETTINGS = 1;
    private static final int APK_SETTINGS = 2;
    private static final int ACCOUNT = 3;
    private static final String[] TABLES = {null, "settings", "apksettings", "account"};

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(SETTINGS_AUTHORITY, null, COMMON_SETTINGS);
        mMatcher.addURI(SETTINGS_AUTHORITY, "apksettings", APK_SETTINGS);
        mMatcher.addURI(ACCOUNT_AUTHORITY, "account", ACCOUNT);
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, key TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, value TEXT)");
        mDatabase.execSQL("CREATE TABLE apksettings (_id INTEGER PRIMARY KEY, package TEXT NOT NULL, key TEXT NOT NULL, value TEXT,"
                + " UNIQUE (package, key) ON CONFLICT REPLACE)");
        mDatabase.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY, login TEXT, password TEXT, region TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_COMMON_SETTINGS.equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle settings = new Bundle();
        Cursor cursor = mDatabase.query("settings", new String[]{"key", "value"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                settings.putString(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return settings;
    }

    private String table(Uri uri) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }
}
