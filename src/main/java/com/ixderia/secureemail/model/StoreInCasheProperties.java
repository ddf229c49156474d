/*
 * Maps passphrase request values to their display titles, using two parallel arrays read from app
 * resources when the class is first loaded. Index i in values matches index i in titles, and
 * lookups stop at the shorter array.
 */
package com.ixderia.secureemail.model;

import android.content.Context;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

public class StoreInCasheProperties {
    /**
     * If getInstance returns null, class initialisation fails on getResources.
     */
    private static Context context = SecureEmailApplication.getInstance();
    public static int[] values = context.getResources().getIntArray(R.array.passphrase_request_values);
    public static String[] titles = context.getResources().getStringArray(R.array.passphrase_request_entries);

    /**
     * Returns the title for the first matching value, or null when nothing matches.
     */
    public static String getKey(int value) {
        for (int i = 0; i < values.length && i < titles.length; i++) {
            if (values[i] == value) return titles[i];
        }
        return null;
    }
    /**
     * Returns 0 when nothing matches, so unknown values fall back to the first entry.
     */
    public static int getPosition(int value) {
        for (int i = 0; i < values.length && i < titles.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;

    }
    /**
     * Falls back to values[0] for an unknown or null key, which throws if the values array is
     * empty.
     */
    public static int getValue(String key) {
        for (int i = 0; i < values.length && i < titles.length; i++) {
            if (titles[i].equals(key)) {
                return values[i];
            }
        }
        return values[0];

    }

}
