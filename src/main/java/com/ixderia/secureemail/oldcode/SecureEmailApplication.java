/*
 * Holds the app-wide settings in static fields and serves as the process's Application object. At
 * startup it loads those fields from SharedPreferences, applies language and locale, starts
 * background services, and builds one notification controller per account. The same fields are
 * written back through an editor, exported to a file with Java serialization and later imported
 * from it, and summarized as readable name/value pairs. Because most static helpers reach the
 * context through getInstance, they need onCreate to have run first.
 */
package com.ixderia.secureemail.oldcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.analytics.AnalyticsManager;
import com.ixderia.secureemail.authenticator.AccountCleaner;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.contacts.ContactChanges;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.fragment.settings.ApplicationSettingsFragment;
import com.ixderia.secureemail.model.KeyUpdateFlow;
import com.ixderia.secureemail.service.PushService;
import com.ixderia.secureemail.service.SyncCachedKeysService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemailsync.network.SyncService;
import com.ixderia.secureemailsync.network.discovery.Broadcaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;
import rx.functions.Action1;

public class SecureEmailApplication extends MultiDexApplication {
    public static final String LOG_TAG = "SecureEmailApplication";
    private static final Theme DEFAULT_THEME = Theme.LIGHT;
    private static final Theme DEFAULT_MESSAGE_VIEW_THEME = Theme.USE_GLOBAL;
    /**
     * Assigned at the start of onCreate; until then getInstance returns null, and save,
     * setK9Language and the cache-directory helpers would fail.
     */
    public static SecureEmailApplication app = null;
    /**
     * Either empty, meaning the system locale, or a language tag such as "de" or "pt_BR" that
     * setLanguage and getLocale parse.
     */
    private static String language = "en_US";
    private static Theme theme = DEFAULT_THEME;
    private static Theme messageViewTheme = DEFAULT_MESSAGE_VIEW_THEME;
    /**
     * Stays null until the first updateWiFiState; getWiFiState fills it on demand.
     */
    private static NetworkInfo.State mWiFiState;
    private static KeyUpdateFlow mCachedKeysUpdateType = KeyUpdateFlow.addNewKey;
    private static boolean mUseVolumeKeysForListNavigation = false;
    private static boolean useGalleryBugWorkaround = false;
    private static boolean mComputerSync = true;
    private static float mFontSizeRatio = 1.0F;
    private static boolean mUseCachedKeys = true;
    /**
     * Keyed by account uuid; filled for every account in initAccounts and on demand in
     * getNotificationController.
     */
    private static HashMap<String, NotificationController> mNotificationControllers = new HashMap();
    /**
     * Milliseconds passed to Date in getReadablePrefs; 0 until a value is loaded or set.
     */
    private static long sLastKeysSyncTime = 0L;
    /**
     * Compared with getAppVersionCode in onCreate. The default of 0 makes a fresh install look
     * like an upgrade, since 332 > 0.
     */
    private static int sPreviousVersionCode = 0;
    private static boolean galleryBuggy;

    public SecureEmailApplication() {
    }

    public static SecureEmailApplication getInstance() {
        return app;
    }

    /**
     * Parses the tag into a Locale: "pt_BR" (five characters with '_' at index 2) becomes
     * Locale("pt","BR"), "de" becomes Locale("de"), and null or empty uses the system
     * configuration's locale. It applies a fresh Configuration that carries only the locale.
     */
    public static void setLanguage(Context context, String language) {
        Locale locale = null;
        if (StringUtils.isNullOrEmpty(language)) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else if(language.length() == 5 && language.charAt(2) == '_') {
            locale = new Locale(language.substring(0, 2), language.substring(3));
        } else {
            locale = new Locale(language);
        }

        Configuration newConfig = new Configuration();
        newConfig.locale = locale;
        Resources resources = context.getResources();
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    }

    /**
     * Services start only when at least one account is available; with no accounts nothing is
     * started or stopped.
     */
    public static void setServicesEnabled(Context context) {
        setServicesEnabled(context, Preferences.getPreferences(context).getAvailableAccounts().size() > 0);
    }

    private static void setServicesEnabled(Context context, boolean enabled) {
        if (enabled) {
            SyncService.startSync(context);
            com.ixderia.secureemail.service.PushService.startService(context);
            SyncCachedKeysService.scheduleTask(context);
        }

    }

    public static void save() {
        // Needs getInstance to be non-null; commit writes synchronously before returning.
        SharedPreferences.Editor editor = Preferences.getPreferences(getInstance()).getPreferences().edit();
        save(editor);
        editor.commit();
    }

    /**
     * Enums are stored by ordinal, so reordering the constants of Theme or KeyUpdateFlow would
     * change what stored values mean. The caller must commit the editor.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.putBoolean("useVolumeKeysForListNavigation", mUseVolumeKeysForListNavigation);
        editor.putString(ApplicationSettingsFragment.SettingsKeys.language.name(), language);
        editor.putInt("theme", theme.ordinal());
        editor.putInt("messageViewTheme", messageViewTheme.ordinal());
        editor.putBoolean("useGalleryBugWorkaround", useGalleryBugWorkaround);
        editor.putBoolean(ApplicationSettingsFragment.SettingsKeys.computerSync.name(), mComputerSync);
        editor.putFloat(ApplicationSettingsFragment.SettingsKeys.fontSizeRatio.name(), mFontSizeRatio);
        editor.putBoolean(ApplicationSettingsFragment.SettingsKeys.useCachedKeys.name(), mUseCachedKeys);
        editor.putInt(ApplicationSettingsFragment.SettingsKeys.keyUpdateFlow.name(), mCachedKeysUpdateType.ordinal());
        editor.putLong("sLastKeysSyncTime", sLastKeysSyncTime);
        editor.putInt("sPreviousVersionCode", sPreviousVersionCode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because loadPrefs and setK9Language use getInstance.
        app = this;
        // Must run before loadPrefs, which uses isGalleryBuggy as the default for the workaround
        // flag.
        galleryBuggy = this.checkForBuggyGallery();
        setUseGalleryBugWorkaround(galleryBuggy);
        Preferences prefs = Preferences.getPreferences(this);
        PreferencesSupport.updatePreferences(prefs);
        // The stored preferences may override the detected gallery setting that was applied just
        // above.
        loadPrefs(prefs);
        setLanguage(this, this.getK9Language());
        setServicesEnabled(this);
        AccountCleaner.removeOrphanAccounts(this);
        initAccounts(prefs);
        updateWiFiState();
        // SyncService.startSync may already have run in setServicesEnabled; here it also starts
        // with the broadcaster, but only on connected Wi-Fi with computer sync on.
        if(getWiFiState() == NetworkInfo.State.CONNECTED && getComputerSync()) {
            SyncService.startSync(this);
            Broadcaster.startBroadcast();
        }
        registerContactObserver();

        AnalyticsManager.getInstance().start(this, false, null);
        // Any stored version code below the built-in one marks an upgrade as pending. Only
        // setPreviousVersionCode changes the stored value.
        if (getAppVersionCode() > getPreviousVersionCode()) {
            AppSettings.setUpgradePending(true);
            AnalyticsManager.getInstance().startIfEnabled(getInstance(), false, null, true);
        }

        if (AppSettings.isMigrationNeeded()) {
            AppSettings.migrate();
        }
    }

    /**
     * Creates one controller per account and replaces any existing controller for the same uuid.
     */
    private static void initAccounts(Preferences prefs) {
        Iterator accountIt = java.util.Arrays.asList(prefs.getAccounts()).iterator();

        while(accountIt.hasNext()) {
            Account account = (Account)accountIt.next();
            mNotificationControllers.put(account.getUuid(), new NotificationController(account.getUuid()));
        }

    }

    /**
     * Never returns null: an unknown uuid gets a new controller, which is stored for later calls.
     */
    public static NotificationController getNotificationController(String uuid) {
        NotificationController controller = mNotificationControllers.get(uuid);
        if(controller == null) {
            controller = new NotificationController(uuid);
            mNotificationControllers.put(uuid, controller);
        }

        return controller;
    }

    public static List<NotificationController> getNotificationControllers() {
        // Returns a snapshot, so callers can iterate it while controllers are added or removed.
        return new ArrayList<NotificationController>(mNotificationControllers.values());
    }

    public static NotificationController removeNotificationController(String uuid) {
        return mNotificationControllers.remove(uuid);
    }

    /**
     * Cancels every notification this app has posted, tells local listeners by broadcasting the
     * enum name as the action, and then asks each controller to rebuild its notifications.
     */
    public static void refreshNotifications() {
        Context context = getInstance();
        NotificationManagerCompat.from(context).cancelAll();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_NOTIFICATIONS_CLOSED.name()));
        // Iterates over a copy, so refresh can add or remove controllers without breaking the
        // loop.
        List copy = new ArrayList();
        copy.addAll(mNotificationControllers.values());

        for (Object copy1 : copy) {
            ((NotificationController) copy1).refresh();
        }
    }

    /**
     * Each getter supplies the default used on a fresh install: volume keys off, computer sync on,
     * font ratio 1.0, cached keys on, last key sync 0.
     */
    public static void loadPrefs(Preferences prefs) {
        SharedPreferences sprefs = prefs.getPreferences();
        mUseVolumeKeysForListNavigation = sprefs.getBoolean("useVolumeKeysForListNavigation", false);
        mComputerSync = sprefs.getBoolean(ApplicationSettingsFragment.SettingsKeys.computerSync.name(), true);
        useGalleryBugWorkaround = sprefs.getBoolean("useGalleryBugWorkaround", isGalleryBuggy());
        mFontSizeRatio = sprefs.getFloat(ApplicationSettingsFragment.SettingsKeys.fontSizeRatio.name(), 1.0F);
        mUseCachedKeys = sprefs.getBoolean(ApplicationSettingsFragment.SettingsKeys.useCachedKeys.name(), true);
        sLastKeysSyncTime = sprefs.getLong("sLastKeysSyncTime", 0L);

        // A stored ordinal outside KeyUpdateFlow's range throws on the array lookup. The catch
        // resets the setting to addNewKey and writes that back, so the next load succeeds.
        try {
            mCachedKeysUpdateType = KeyUpdateFlow.values()[sprefs.getInt(ApplicationSettingsFragment.SettingsKeys.keyUpdateFlow.name(),
                    KeyUpdateFlow.addNewKey.ordinal())];
        } catch (Exception e) {
            AppLogger.writeLog("SecureEmail", "fix cached keys update setting");
            mCachedKeysUpdateType = KeyUpdateFlow.addNewKey;
            sprefs.edit().putInt(ApplicationSettingsFragment.SettingsKeys.keyUpdateFlow.name(), mCachedKeysUpdateType.ordinal()).commit();
        }

        // An empty string means the system locale; setK9Language applies it to the resources
        // immediately.
        setK9Language(sprefs.getString(ApplicationSettingsFragment.SettingsKeys.language.name(), ""));
        int themeId = sprefs.getInt("theme", DEFAULT_THEME.ordinal());
        // Accepts either DARK's ordinal (1) or the platform Theme style resource id as dark. Any
        // other value gives LIGHT; for example, 2, which is USE_GLOBAL's ordinal, becomes LIGHT.
        if(themeId == Theme.DARK.ordinal() || themeId == android.R.style.Theme) {
            setK9Theme(Theme.DARK);
        } else {
            setK9Theme(Theme.LIGHT);
        }

        int messageViewThemeId = sprefs.getInt("messageViewTheme", DEFAULT_MESSAGE_VIEW_THEME.ordinal());
        // The stored ordinal indexes Theme directly, so 2 maps back to USE_GLOBAL.
        Theme messageViewTheme = Theme.values()[messageViewThemeId];
        setK9MessageViewThemeSetting(messageViewTheme);
        sprefs.getInt("messageComposeTheme", DEFAULT_MESSAGE_VIEW_THEME.ordinal());
        sPreviousVersionCode = sprefs.getInt("sPreviousVersionCode", 0);
    }

    /**
     * Holds the same keys as save(editor) except the last key sync time and the previous version
     * code. Every value is a boxed Boolean, String, Integer or Float, so the map can be
     * serialized.
     */
    private static HashMap<String, Serializable> getPrefs() {
        HashMap exportedPrefs = new HashMap();
        exportedPrefs.put("useVolumeKeysForListNavigation", mUseVolumeKeysForListNavigation);
        exportedPrefs.put(ApplicationSettingsFragment.SettingsKeys.language.name(), language);
        exportedPrefs.put("theme", theme.ordinal());
        exportedPrefs.put("messageViewTheme", messageViewTheme.ordinal());
        exportedPrefs.put("useGalleryBugWorkaround", useGalleryBugWorkaround);
        exportedPrefs.put(ApplicationSettingsFragment.SettingsKeys.computerSync.name(), mComputerSync);
        exportedPrefs.put(ApplicationSettingsFragment.SettingsKeys.fontSizeRatio.name(), mFontSizeRatio);
        exportedPrefs.put(ApplicationSettingsFragment.SettingsKeys.useCachedKeys.name(), mUseCachedKeys);
        exportedPrefs.put(ApplicationSettingsFragment.SettingsKeys.keyUpdateFlow.name(), mCachedKeysUpdateType.ordinal());
        return exportedPrefs;
    }

    /**
     * Uses enum names instead of ordinals and formats the last key sync time as a Date string, for
     * display rather than re-import.
     */
    public static ArrayList<Pair<String, String>> getReadablePrefs() {
        ArrayList readablePrefs = new ArrayList();
        readablePrefs.add(Pair.create("useVolumeKeysForListNavigation", String.valueOf(mUseVolumeKeysForListNavigation)));
        readablePrefs.add(Pair.create(ApplicationSettingsFragment.SettingsKeys.language.name(), language));
        readablePrefs.add(Pair.create("theme", theme.name()));
        readablePrefs.add(Pair.create("messageViewTheme", messageViewTheme.name()));
        readablePrefs.add(Pair.create("useGalleryBugWorkaround", String.valueOf(useGalleryBugWorkaround)));
        readablePrefs.add(Pair.create(ApplicationSettingsFragment.SettingsKeys.computerSync.name(), String.valueOf(mComputerSync)));
        readablePrefs.add(Pair.create(ApplicationSettingsFragment.SettingsKeys.fontSizeRatio.name(), String.valueOf(mFontSizeRatio)));
        readablePrefs.add(Pair.create(ApplicationSettingsFragment.SettingsKeys.useCachedKeys.name(), String.valueOf(mUseCachedKeys)));
        readablePrefs.add(Pair.create(ApplicationSettingsFragment.SettingsKeys.keyUpdateFlow.name(), mCachedKeysUpdateType.name()));
        readablePrefs.add(Pair.create("sLastKeysSyncTime", (new Date(sLastKeysSyncTime)).toString()));
        return readablePrefs;
    }

    /**
     * Returns true only once writeObject has finished; errors while flushing or closing are
     * printed but do not change the result.
     */
    public static boolean saveSharedPreferencesToFile(File dst) {
        boolean res = false;
        ObjectOutputStream out = null;

        boolean result;
        try {
            // Creating a FileOutputStream overwrites any existing file at dst.
            out = new ObjectOutputStream(new FileOutputStream(dst));
            out.writeObject(getPrefs());
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }

        }

        result = res;
        return result;
    }

    /**
     * Reads a single serialized map and copies each entry into the editor by its runtime type,
     * skipping any other value types. Keys absent from the file keep their current stored values.
     */
    public static boolean loadSharedPreferencesFromFile(File src) {
        boolean res = false;
        ObjectInputStream input = null;

        try {
            input = new SettingsInputStream(new FileInputStream(src));
            SharedPreferences.Editor e = null;
            e = Preferences.getPreferences(getInstance()).getPreferences().edit();
            Map entries = (Map)input.readObject();
            Iterator entryIt = entries.entrySet().iterator();

            while(entryIt.hasNext()) {
                Map.Entry entry = (Map.Entry)entryIt.next();
                Object v = entry.getValue();
                String key = (String)entry.getKey();
                if(v instanceof Boolean) {
                    e.putBoolean(key, ((Boolean)v).booleanValue());
                } else if(v instanceof Float) {
                    e.putFloat(key, ((Float)v).floatValue());
                } else if(v instanceof Integer) {
                    e.putInt(key, ((Integer)v).intValue());
                } else if(v instanceof Long) {
                    e.putLong(key, ((Long)v).longValue());
                } else if(v instanceof String) {
                    e.putString(key, ((String)v));
                }
            }

            e.commit();
            // Reloads the static fields so the in-memory settings match what was just committed.
            loadPrefs(Preferences.getPreferences(getInstance()));
            res = true;
        } catch (IOException ioError) {
            ioError.printStackTrace();
        } catch (ClassNotFoundException classError) {
            classError.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }

        return res;
    }

    public static String getK9Language() {
        return language;
    }

    /**
     * Stores the tag and then updates the application's resources, so getInstance must be set
     * first.
     */
    public static void setK9Language(String language) {
        SecureEmailApplication.language = language;
        setLanguage(getInstance(), SecureEmailApplication.language);
    }

    /**
     * Parses the tag the same way setLanguage does, but falls back to Locale.getDefault() when the
     * tag is empty instead of to the system configuration.
     */
    public static Locale getLocale() {
        Locale locale = null;
        if(StringUtils.isNullOrEmpty(language)) {
            locale = Locale.getDefault();
        } else if(language.length() == 5 && language.charAt(2) == '_') {
            locale = new Locale(language.substring(0, 2), language.substring(3));
        } else {
            locale = new Locale(language);
        }

        return locale;
    }

    public static void updateShortcutBadger() {
        ShortcutBadger.applyCount(getInstance(), getMessageCount());
    }

    /**
     * Sums unread counts over a snapshot of the controllers; the loop's update clause adds each
     * count after the body fetches the controller. For example, counts of 3 and 2 give 5, and no
     * controllers give 0.
     */
    public static int getMessageCount() {
        int count = 0;

        NotificationController controller;
        for(Iterator controllerIt = getNotificationControllers().iterator(); controllerIt.hasNext(); count += controller.getUnreadCount()) {
            controller = (NotificationController)controllerIt.next();
        }

        return count;
    }

    /**
     * The action-bar flag chooses between the style with an action bar and the one without.
     */
    public static int getK9ThemeResourceId(Theme nTheme, boolean withActionBar) {
        if(nTheme == Theme.LIGHT) {
            return withActionBar?R.style.SecureEmail_Light:R.style.SecureEmail_Light_NoActionBar;
        } else {
            return withActionBar?R.style.SecureEmail_Light:R.style.SecureEmail_Light_NoActionBar;
        }
    }

    public static int getK9ThemeResourceId(boolean withActionBar) {
        return getK9ThemeResourceId(theme, withActionBar);
    }

    /**
     * USE_GLOBAL resolves to the global theme, so this always returns a concrete theme.
     */
    public static Theme getK9MessageViewTheme() {
        return messageViewTheme == Theme.USE_GLOBAL? theme:messageViewTheme;
    }

    public static Theme getK9MessageViewThemeSetting() {
        return messageViewTheme;
    }

    public static Theme getK9Theme() {
        return theme;
    }

    /**
     * USE_GLOBAL is ignored, and theme starts as LIGHT, so the global theme is never USE_GLOBAL.
     */
    public static void setK9Theme(Theme nTheme) {
        if(nTheme != Theme.USE_GLOBAL) {
            theme = nTheme;
        }

    }

    public static void setK9MessageViewThemeSetting(Theme nMessageViewTheme) {
        messageViewTheme = nMessageViewTheme;
    }

    /**
     * Both the app-wide sync flag in AppSettings and this preference must be on.
     */
    public static boolean getComputerSync() {
        return AppSettings.isSyncEnabled() && mComputerSync;
    }

    public static void setComputerSync(boolean mComputerSync) {
        SecureEmailApplication.mComputerSync = mComputerSync;
    }

    public static boolean useVolumeKeysForListNavigationEnabled() {
        return mUseVolumeKeysForListNavigation;
    }

    public static void setUseVolumeKeysForListNavigation(boolean useVolumeKeysForListNavigation) {
        mUseVolumeKeysForListNavigation = useVolumeKeysForListNavigation;
    }

    public static boolean useGalleryBugWorkaround() {
        return useGalleryBugWorkaround;
    }

    public static void setUseGalleryBugWorkaround(boolean useGalleryBugWorkaroundSetting) {
        useGalleryBugWorkaround = useGalleryBugWorkaroundSetting;
    }

    public static boolean isGalleryBuggy() {
        return galleryBuggy;
    }

    /**
     * Reports true only when that gallery package is installed with one specific version code.
     */
    private boolean checkForBuggyGallery() {
        boolean galleryBuggy = false;

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo("com.cooliris.media", 0);
            galleryBuggy = packageInfo.versionCode == 30682;
        } catch (PackageManager.NameNotFoundException ignored) {
            // gallery not installed, so no workaround is needed
        }

        return galleryBuggy;
    }

    public static float getFontSizeRatio() {
        return mFontSizeRatio;
    }

    /**
     * Unlike the other setters, this persists every setting at once through save().
     */
    public static void setFontSizeRatio(float fontSizeRatio) {
        mFontSizeRatio = fontSizeRatio;
        save();
    }

    public static boolean getUseCachedKeys() {
        return mUseCachedKeys;
    }

    public static void setUseCachedKeys(boolean useCachedKeys) {
        mUseCachedKeys = useCachedKeys;
    }


    public static String getAppVersion() {
        return "1.32.1";
    }

    /**
     * Compared with the stored previous version code in onCreate to detect an upgrade.
     */
    public static int getAppVersionCode() {
        return 332;
    }

    /**
     * Reads the state of network type 1 from ConnectivityManager. Any exception, such as a missing
     * service or null network info, records UNKNOWN instead of propagating.
     */
    public static void updateWiFiState() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifinfo = connectivityManager.getNetworkInfo(1);
            mWiFiState = wifinfo.getState();
        } catch (Exception e) {
            mWiFiState = NetworkInfo.State.UNKNOWN;
        }

    }

    public static NetworkInfo.State getWiFiState() {
        if(mWiFiState == null) {
            updateWiFiState();
        }

        return mWiFiState;
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when
     * getExternalCacheDir returns null.
     */
    public static String getCacheDirectory() {
        File cacheDir = getInstance().getExternalCacheDir();
        return cacheDir != null? cacheDir.getAbsolutePath():getInstance().getCacheDir().getAbsolutePath();
    }

    public static String getContentCacheDir() {
        // The path is passed to FileUtil.ensureDirectory before it is returned, so callers get a
        // directory they can write into.
        String contentCacheDir = getCacheDirectory() + "/content";
        FileUtil.ensureDirectory(contentCacheDir);
        return contentCacheDir;
    }

    public static String getTempDecryptedContentCacheDir() {
        String tempContentCacheDir = getCacheDirectory() + "/" + "contentTmp";
        FileUtil.ensureDirectory(tempContentCacheDir);
        return tempContentCacheDir;
    }

    public static void setCachedKeysUpdateFlowType(KeyUpdateFlow type) {
        mCachedKeysUpdateType = type;
    }

    public static KeyUpdateFlow getCachedKeysUpdateFlowType() {
        return mCachedKeysUpdateType;
    }

    public static long getLastKeysSyncTime() {
        return sLastKeysSyncTime;
    }

    public static void setLastKeysSyncTime(long sLastKeysSyncTime) {
        SecureEmailApplication.sLastKeysSyncTime = sLastKeysSyncTime;
    }

    public static int getPreviousVersionCode() {
        return sPreviousVersionCode;
    }

    public static void setPreviousVersionCode(int sPreviousVersionCode) {
        SecureEmailApplication.sPreviousVersionCode = sPreviousVersionCode;
    }

    /**
     * debounce collapses a burst of contact changes into one MailboxDataCache reload, made two
     * seconds after the last change.
     */
    private void registerContactObserver() {
        ContactChanges.observeContacts(this)
            .debounce(2, TimeUnit.SECONDS)
            .subscribe(new Action1<ContactChanges.ContactChangeEvent>() {
                @Override
                public void call(ContactChanges.ContactChangeEvent contentChangeEvent) {
                    MailboxDataCache.reloadAll();
                }
            }, new Action1<Throwable>() {
                // The error handler stops the crash an unhandled error would otherwise cause;
                // after an error the subscription ends, and contact changes no longer trigger
                // reloads.
                @Override
                public void call(Throwable throwable) {
                    // errors from the contact observer are ignored
                }
            });
    }

    /**
     * Persisted by ordinal, so constant order matters. USE_GLOBAL is meaningful only for the
     * message-view setting.
     */
    public static enum Theme {
        LIGHT,
        DARK,
        USE_GLOBAL;

        private Theme() {
        }
    }
}
