package com.ixderia.secureemail.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixderia.secureemail.oldcode.Preferences;

/**
 * Front of the usage-analytics service. That service is not part of this build and nothing is
 * sent anywhere: what is kept is the on/off switch its callers set, stored in the app settings.
 * While the switch is on, events and screen changes only go to the device log.
 */
public class AnalyticsManager {
    private static final String TAG = "Analytics";
    private static final String ENABLED_KEY = "analyticsEnabled";

    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    private SharedPreferences mSettings;
    private boolean mEnabled;
    private boolean mDebug;
    private String mUserId;
    private String mCurrentScreen;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the stored switch; off unless a caller turned it on.
     */
    public synchronized void start(Context context, boolean debug, String userId) {
        startIfEnabled(context, debug, userId, false);
    }

    /**
     * Like start, with enabledByDefault taking the place of a switch never set.
     */
    public synchronized void startIfEnabled(Context context, boolean debug, String userId, boolean enabledByDefault) {
        mSettings = Preferences.getPreferences(context).getPreferences();
        mDebug = debug;
        mUserId = userId;
        mEnabled = mSettings.getBoolean(ENABLED_KEY, enabledByDefault);
    }

    /**
     * Stores the switch and applies it at once.
     */
    public synchronized void configure(Context context, boolean debug, String userId, Boolean enabled) {
        mSettings = Preferences.getPreferences(context).getPreferences();
        mSettings.edit().putBoolean(ENABLED_KEY, enabled != null && enabled).apply();
        mDebug = debug;
        mUserId = userId;
        mEnabled = enabled != null && enabled;
    }

    public synchronized void trackEvent(String category, String text) {
        if (mEnabled) {
            Log.d(TAG, category + (mCurrentScreen != null ? " [" + mCurrentScreen + "]" : "")
                    + (mUserId != null ? " (" + mUserId + ")" : "") + ": " + text);
        }
    }

    public synchronized void onActivityResumed(Activity activity) {
        mCurrentScreen = activity.getClass().getSimpleName();
        if (mEnabled && mDebug) {
            Log.d(TAG, "screen " + mCurrentScreen);
        }
    }

    public synchronized void onActivityPaused() {
        mCurrentScreen = null;
    }
}
