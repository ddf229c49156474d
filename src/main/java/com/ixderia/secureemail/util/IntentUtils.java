package com.ixderia.secureemail.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * Builders and checks for implicit VIEW and settings intents.
 */
public class IntentUtils
{
    /**
     * Returns Intent for opening Market URL for specified package and checking if an
     * Activity is available to handle that intent.
     *
     * If there is no Activity and fallbackToWeb is set to true, then fallback to redirecting user
     * to Google Play web page.
     *
     * @param fallbackToWeb whether to fall back to the Google Play web page
     */
    public static Intent marketOrWebIntent(Context context, boolean fallbackToWeb, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // With fallbackToWeb false, the market intent is returned even when nothing can handle it,
        // so callers should check it with canResolveIntent.
        if (!canResolveIntent(context, intent) && fallbackToWeb)
            return playStoreIntent(packageName);

        return intent;
    }

    public static Intent playStoreIntent(String packageName)
    {
        return webIntent("https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static boolean canResolveIntent(Context context, Intent intent)
    {
        if (intent == null || context == null)
            return false;

        // MATCH_DEFAULT_ONLY limits results to activities in CATEGORY_DEFAULT, the ones
        // startActivity considers for an implicit intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static Intent webIntent(String url)
    {
        if (!StringUtils.isNullOrEmpty(url) && !url.contains("://"))
            url = "http://" + url;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        return intent;
    }

    public static Intent addAccountSettingsIntent(Context context, String accountType)
    {
        // NEW_TASK allows the intent to be started from a non-Activity context. The extra limits
        // the settings screen to the one account type.
        return new Intent(Settings.ACTION_ADD_ACCOUNT)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { accountType });
    }
}
