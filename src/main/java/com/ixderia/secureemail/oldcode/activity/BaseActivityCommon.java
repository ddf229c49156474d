package com.ixderia.secureemail.oldcode.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.StringUtils;

import java.util.Locale;

/**
 * A class that ensures common functionality of activities is honored.
 */
public class BaseActivityCommon {

    /**
     * The constructor applies locale and theme. The returned object holds no state, so callers may
     * discard it.
     */
    public static BaseActivityCommon newInstance(AppCompatActivity activity, boolean hasActionBar) {
        return new BaseActivityCommon(activity, hasActionBar);
    }

    /**
     * Configure the Locale for the resources of the given context.
     *
     * @param context Context to use.
     * @param language Language code to set for the current locale.
     */
    public static void setLanguage(Context context, String language) {
        // Change locale. This affects all resources obtained using the context.
        Locale locale;
        // "pt_BR" gives language "pt" and country "BR". "de" gives a language only. Null or empty
        // gives the device default.
        if (StringUtils.isNullOrEmpty(language))
            locale = Locale.getDefault();
        else if (language.length() == 5 && language.charAt(2) == '_')
            locale = new Locale(language.substring(0, 2), language.substring(3));
        else
            locale = new Locale(language);

        Configuration config = new Configuration();
        config.locale = locale;

        Resources resources = context.getResources();
        // This changes the Resources shared through this context, not only this activity.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Same parsing as above, but it writes into the given configuration. This is how a
     * configuration change keeps the chosen language.
     */
    public static void setLanguage(Configuration config, String language) {
        if (StringUtils.isNullOrEmpty(language))
            config.locale = Locale.getDefault();
        else if (language.length() == 5 && language.charAt(2) == '_')
            config.locale = new Locale(language.substring(0, 2), language.substring(3));
        else
            config.locale = new Locale(language);
    }


    private BaseActivityCommon(AppCompatActivity activity, boolean hasActionBar) {
        setLanguage(activity, SecureEmailApplication.getK9Language());
        activity.setTheme(SecureEmailApplication.getK9ThemeResourceId(hasActionBar));
    }

    /**
     * Shows and closes dialogs of an activity.
     */
    public interface K9ActivityMagic {
        void closeDialog(DialogFragment dialog);
        void showDialog(DialogFragment dialog, String tag);
    }
}
