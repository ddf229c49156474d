/*
 * Checks through PackageManager whether the companion apps are installed and enabled. It also
 * stores the last seen state of three of them in the "securepack" preferences, so that
 * shouldUpdateAll can report when that set changes.
 */
package com.ixderia.securecontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

public class SecurePackUtils {

    public final static String SECUREPACK_PREFS = "securepack";

    public static boolean isSecureVoiceInstalled(Context c) {
        return isAppInstalled(c, SecurePackConstants.SECUREVOICE_PACKAGE);
    }

    public static boolean isSecureChatInstalled(Context c) {
        return isAppInstalled(c, SecurePackConstants.SECURECHAT_PACKAGE);
    }

    public static boolean isSecureEmailInstalled(Context c) {
        return isAppInstalled(c, SecurePackConstants.SECUREEMAIL_PACKAGE);
    }

    public static boolean isSecureOS(Context context) {
        return isAppInstalled(context, SecurePackConstants.POLICY_MANAGER_PACKAGE);
    }

    /**
     * Returns true once per change in the installed set, and stores the new states so that a
     * repeat call returns false. For example, with nothing stored (defaults false) and only
     * SECURECHAT_PACKAGE installed, the first call returns true and stores chat=true, and the next
     * call returns false.
     */
    public static boolean shouldUpdateAll( Context c ) {
        boolean secureChatAvailable = isSecureChatInstalled(c);
        boolean secureVoiceAvailable = isSecureVoiceInstalled(c);
        boolean secureEmailAvailable = isSecureEmailInstalled(c);
        boolean shouldUpdate = false;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = c.getSharedPreferences(SECUREPACK_PREFS, 0);
        boolean prefSecureVoice = prefs.getBoolean(SecurePackConstants.SECUREVOICE_PACKAGE, false );
        boolean prefSecureChat = prefs.getBoolean(SecurePackConstants.SECURECHAT_PACKAGE, false );
        boolean prefSecureEmail = prefs.getBoolean(SecurePackConstants.SECUREEMAIL_PACKAGE, false );
        if ((prefSecureChat != secureChatAvailable) || (prefSecureVoice != secureVoiceAvailable) || (prefSecureEmail != secureEmailAvailable)) {
            shouldUpdate = true;
            // commit writes synchronously, so the new states are saved before the method returns
            // true.
            prefs.edit()
                    .putBoolean(SecurePackConstants.SECUREVOICE_PACKAGE, secureVoiceAvailable)
                    .putBoolean(SecurePackConstants.SECURECHAT_PACKAGE, secureChatAvailable)
                    .putBoolean(SecurePackConstants.SECUREEMAIL_PACKAGE, secureEmailAvailable)
                    .commit();
        }
        return shouldUpdate;
    }

    /**
     * A package that is present but disabled counts as not installed. A missing package makes
     * getApplicationInfo throw, and the catch turns that into false.
     */
    public static boolean isAppInstalled(Context c, String packageName) {
        boolean installed;
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(packageName, 0);
            installed = info != null && info.enabled;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }
}
