/*
 * Holds one cache per account uuid, made and first loaded by getInstance and kept for the life of
 * the process. Each load builds fresh unmodifiable maps and swaps them in through volatile fields,
 * so a reader on any thread sees a whole map, old or new, never one being filled. Background
 * reloads share one loader thread and so run one after another in the order queued. Listeners
 * register through addListener and hear of each load through messages posted to the main looper,
 * while lookups such as getContactName and getCategories read the current maps directly.
 */
package com.ixderia.secureemail.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;

import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-account cache of the data message lists show beside each message: the account's categories
 * by id and the names and photos of known addresses (lower-cased address to name and photo URI).
 * Contacts come from the account's server contacts and, with the contacts permission, from the
 * device contacts; none are kept while the account does not use contact names. The first load
 * runs in getInstance; reloads run in the background and reach the listeners on the main thread.
 */
public class MailboxDataCache {

    public interface DataListener {
        void onCategoriesUpdated(Map<Integer, JwsCategory> categories);

        void onContactsUpdated(Map<String, Pair<String, String>> contacts);

        void onAllDataUpdated(Map<Integer, JwsCategory> categories, Map<String, Pair<String, String>> contacts);

        /**
         * The contacts permission is missing, so device contacts were left out.
         */
        void onPermissionDenied();
    }

    /**
     * Keyed by account uuid and guarded by locking on the map itself; entries are never removed,
     * so a cache keeps the Account object it was first created with.
     */
    private static final Map<String, MailboxDataCache> sInstances = new HashMap<>();
    /**
     * A single thread, so the loads queued by reloadAll, reloadContacts and reloadCategories run
     * one at a time in queue order.
     */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();
    /**
     * Posts every listener callback to the main looper, whatever thread the load ran on.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Account mAccount;
    /**
     * Copy-on-write so the loader thread can iterate while the main thread adds or removes
     * listeners; each loop sees the list as it was when the loop began.
     */
    private final List<DataListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole and never changed in place; each lookup reads the reference once, so one call
     * works on one version of the map.
     */
    private volatile Map<Integer, JwsCategory> mCategories = Collections.emptyMap();
    private volatile Map<String, Pair<String, String>> mContacts = Collections.emptyMap();

    private MailboxDataCache(Account account) {
        mAccount = account;
    }

    /**
     * The account's cache, loaded on first use. Null for a null account.
     */
    public static MailboxDataCache getInstance(Account account) {
        if (account == null) {
            return null;
        }
        MailboxDataCache cache;
        boolean created = false;
        // Lookup and insertion under one lock, so two threads asking for the same uuid get the
        // same instance and only one of them loads it.
        synchronized (sInstances) {
            cache = sInstances.get(account.getUuid());
            if (cache == null) {
                cache = new MailboxDataCache(account);
                sInstances.put(account.getUuid(), cache);
                created = true;
            }
        }
        if (created) {
            // Runs outside the lock on the calling thread, so this call blocks until the first
            // load ends, while a thread that gets the cache in the meantime sees the empty maps.
            cache.loadAll();
        }
        return cache;
    }

    /**
     * Reloads categories and contacts of every cached account.
     */
    public static void reloadAll() {
        List<MailboxDataCache> caches;
        synchronized (sInstances) {
            // Copied under the lock so the slow loads below run without holding it.
            caches = new ArrayList<>(sInstances.values());
        }
        for (final MailboxDataCache cache : caches) {
            // Each cache is queued on its own; the loads then run in turn on the loader thread.
            sLoader.execute(new Runnable() {
                @Override
                public void run() {
                    cache.loadAll();
                }
            });
        }
    }

    /**
     * Loads categories and contacts and hands both to every listener on the main thread.
     */
    private void loadAll() {
        // Both maps are built before either field is set, and the same map objects go to the
        // fields and to every listener.
        final Map<Integer, JwsCategory> categories = loadCategories();
        final Map<String, Pair<String, String>> contacts = loadContacts();
        mCategories = categories;
        mContacts = contacts;
        for (final DataListener listener : mListeners) {
            // Each listener gets its own posted message; unlike addListener, nothing checks
            // whether it was removed before the message runs.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAllDataUpdated(categories, contacts);
                }
            });
        }
    }

    public void reloadContacts() {
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                // Only the contacts are rebuilt; the categories stay as they were.
                final Map<String, Pair<String, String>> contacts = loadContacts();
                mContacts = contacts;
                for (final DataListener listener : mListeners) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onContactsUpdated(contacts);
                        }
                    });
                }
            }
        });
    }

    public void reloadCategories() {
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Map<Integer, JwsCategory> categories = loadCategories();
                mCategories = categories;
                for (final DataListener listener : mListeners) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCategoriesUpdated(categories);
                        }
                    });
                }
            }
        });
    }

    /**
     * The listener gets the current data at once (on the main thread) and every reload after.
     */
    public void addListener(final DataListener listener) {
        // A second add keeps one entry in the list but still posts the current data again.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        // Read now, so the listener first gets the maps current at registration; if a reload swaps
        // them before the post runs, that reload posts its own update.
        final Map<Integer, JwsCategory> categories = mCategories;
        final Map<String, Pair<String, String>> contacts = mContacts;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the delivery when the listener was removed before the message ran.
                if (mListeners.contains(listener)) {
                    listener.onAllDataUpdated(categories, contacts);
                }
            }
        });
    }

    public void removeListener(DataListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The contact's name for this address, else the fallback, else the address itself.
     */
    public String getContactName(String email, String fallbackName) {
        Pair<String, String> contact = findContact(email);
        if (contact != null && !StringUtils.isNullOrEmpty(contact.first)) {
            return contact.first;
        }
        // An unknown address with a null or empty fallback gives the address back; a contact whose
        // name is empty also falls through to the fallback.
        return StringUtils.isNullOrEmpty(fallbackName) ? email : fallbackName;
    }

    /**
     * The photo URI of the contact with this address, or null.
     */
    public String getContactValue(String email) {
        Pair<String, String> contact = findContact(email);
        return contact != null ? contact.second : null;
    }

    /**
     * The known categories of a message's stored category ids (",3,7,"), in that order.
     */
    public ArrayList<JwsCategory> getCategories(String categoryIds) {
        ArrayList<JwsCategory> result = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (StringUtils.isNullOrEmpty(categoryIds)) {
            return result;
        }
        Map<Integer, JwsCategory> categories = mCategories;
        // String.split drops trailing empty strings, so ",3,7," gives "", "3" and "7"; the empty
        // id is skipped, and 3 and 7 are kept only if the account knows them.
        for (String id : categoryIds.split(",")) {
            try {
                JwsCategory category = id.trim().isEmpty() ? null : categories.get(Integer.valueOf(id.trim()));
                if (category != null) {
                    result.add(category);
                }
            } catch (NumberFormatException e) {
                // A non-numeric id such as "x" is logged and skipped, and the other ids still
                // count.
                AppLogger.logError(e);
            }
        }
        return result;
    }

    private Pair<String, String> findContact(String email) {
        return email == null ? null : mContacts.get(email.trim().toLowerCase(Locale.US));
    }

    private Map<Integer, JwsCategory> loadCategories() {
        Map<Integer, JwsCategory> categories = new HashMap<>();
        try {
            for (JwsCategory category : CategoryUtil.loadCategories(mAccount)) {
                // A repeated id keeps the category met last.
                categories.put(category.id, category);
            }
        } catch (Exception e) {
            // A failed load is logged and yields the categories added before the failure, possibly
            // none.
            AppLogger.logError(e);
        }
        return Collections.unmodifiableMap(categories);
    }

    private Map<String, Pair<String, String>> loadContacts() {
        Map<String, Pair<String, String>> contacts = new HashMap<>();
        // Returns before the device contacts are looked at, so no permission notice goes out while
        // contact names are turned off.
        if (!mAccount.isUseContactsNames()) {
            return Collections.unmodifiableMap(contacts);
        }
        try {
            for (JwsContactInfo contact : QueryHelper.getContactMap(mAccount.getUuid()).values()) {
                for (String email : contact.getEmails()) {
                    // An address found on several server contacts keeps the contact met last.
                    contacts.put(email.trim().toLowerCase(Locale.US),
                            new Pair<>(contact.getDisplayNameOrNickname(), contact.photoUri));
                }
            }
        } catch (Exception e) {
            // A failure here is logged and the device contacts are still added.
            AppLogger.logError(e);
        }
        addDeviceContacts(contacts);
        return Collections.unmodifiableMap(contacts);
    }

    /**
     * Device contacts fill in addresses the server contacts do not know.
     */
    private void addDeviceContacts(Map<String, Pair<String, String>> contacts) {
        Context context = SecureEmailApplication.getInstance();
        // Checked on every load; without the permission the listeners are told and the map keeps
        // only the server contacts.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            notifyPermissionDenied();
            return;
        }
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                    null, null, null);
        } catch (SecurityException e) {
            // A permission withdrawn between the check and the query is handled like a missing
            // one.
            notifyPermissionDenied();
            return;
        }
        // No cursor means no device contacts and no notice.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: address, display name, thumbnail
                // URI.
                String email = cursor.getString(0);
                if (!StringUtils.isNullOrEmpty(email)) {
                    String key = email.trim().toLowerCase(Locale.US);
                    // Server contacts win over device contacts, and among device rows for one
                    // address the first row read is kept.
                    if (!contacts.containsKey(key)) {
                        contacts.put(key, new Pair<>(cursor.getString(1), cursor.getString(2)));
                    }
                }
            }
        } finally {
            // Closed even when reading a row throws.
            cursor.close();
        }
    }

    private void notifyPermissionDenied() {
        // Posts to the listeners registered at this moment, each in its own message.
        for (final DataListener listener : mListeners) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPermissionDenied();
                }
            });
        }
    }
}
