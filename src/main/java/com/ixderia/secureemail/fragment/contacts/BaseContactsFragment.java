/*
 * Shows contacts in a RecyclerView from one of two sources, the device address book or the
 * account's Exchange contacts, chosen by a switch and kept across recreation. Both sources load
 * through LoaderManager: onCreateLoader builds the CursorLoader, and onLoadFinished passes the
 * cursor to the subclass adapter only if it belongs to the source on screen, then shows or hides
 * the empty-state message. While resumed, a raw-contacts content observer reloads the device list
 * and an items-changed local broadcast reloads the Exchange list. Pull-to-refresh is enabled only
 * for Exchange and starts a contacts-folder sync. Search text filters the device adapter in memory
 * but restarts the Exchange loader with a search template.
 */
package com.ixderia.secureemail.fragment.contacts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.adapter.contact.ContactSourceType;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.contacts.ContactsQueries;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.independentsoft.exchange.StandardFolder;

public abstract class BaseContactsFragment extends ViewPagerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                           SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key for the selected data type. The type is stored as its enum ordinal, so reordering
     * ContactSourceType changes how saved state is read back.
     */
    private static final String KEY_CURRENT_DATA_TYPE = "current_data_type";
    /**
     * Source used on first creation and when saved state lacks the key.
     */
    private static final ContactSourceType DEFAULT_DATA_TYPE = ContactSourceType.device;
    SwipeRefreshLayout mRefreshLayout;
    private MenuItem mSearchView;
    /**
     * mPermissionRequested limits the permission prompt to once per fragment instance;
     * mSyncOnceIfEmpty limits the empty-result Exchange sync to once per instance. Neither is ever
     * reset.
     */
    private boolean mPermissionRequested, mSyncOnceIfEmpty;
    /**
     * False from onCreateLoader until onLoadFinished handles a result for the shown source; search
     * input arriving meanwhile is stored but not applied.
     */
    boolean mIsDataLoaded;
    private ContactSourceType mDataType;
    View mMessageView;
    /**
     * Latest search query, kept so onLoadFinished can filter a device list that loads after typing
     * and so the empty message can quote it.
     */
    String mSearchText;
    private TextView mMessageText;
    /**
     * Cast in onCreate; a host that is not a BaseActivity fails there with ClassCastException, and
     * getAccount depends on this field.
     */
    private BaseActivity mActivity;
    /**
     * Last bundle given to onCreateLoader for the Exchange list. updateExchangeTab reuses it so an active search
     * template survives a reload.
     */
    private Bundle searchArgs;

    public BaseContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }

    /**
     * Passed to the adapter when device contacts load; true keeps only contacts with an email, and
     * subclasses may override it.
     */
    public boolean isWithEmailsOnly() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_recycle_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_view);
        mRefreshLayout.setOnRefreshListener(this);
        final SwitchCompat contactSwitcher = (SwitchCompat) view.findViewById(
                R.id.contacts_switcher);
        // The listener is attached before setChecked below, so restoring Exchange flips the switch
        // from false to true, fires onCheckedChanged and starts the Exchange loader; restoring
        // device fires nothing because the state does not change.
        contactSwitcher.setOnCheckedChangeListener(mContactChangeListener);
        // Default first, so a fresh start or saved state without the key shows device contacts.
        // The saved ordinal indexes ContactSourceType.values().
        mDataType = DEFAULT_DATA_TYPE;
        if (savedInstanceState != null) {
            // An ordinal outside ContactSourceType.values() throws ArrayIndexOutOfBoundsException.
            mDataType = ContactSourceType.values()[savedInstanceState.getInt(KEY_CURRENT_DATA_TYPE,
                    DEFAULT_DATA_TYPE.ordinal())];
        }
        contactSwitcher.setChecked(mDataType == ContactSourceType.exchange);
        // Pull-to-refresh syncs the Exchange contacts folder, so it stays off for device contacts.
        mRefreshLayout.setEnabled(mDataType == ContactSourceType.exchange);
        contactSwitcher.setText(mDataType.labelResId);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(getLayoutManager());
        recyclerView.setAdapter(getAdapter());

        mMessageView = view.findViewById(R.id.message_view);
        mMessageText = (TextView) mMessageView.findViewById(R.id.message_text);
        UiUtils.applyColorScheme(mRefreshLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_DATA_TYPE, getDataType().ordinal());
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so a change under any raw-contact URI reloads the device
        // tab; the observer is removed again in onPause.
        getContext().getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI,
                true, mContactsContentObserver);
        IntentFilter intentFilter = new IntentFilter(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mContactReceiver, intentFilter);
        // Changes made while paused were not observed, so the shown source reloads on every
        // resume.
        switch (getDataType()) {
            case device:
                updateDeviceTab();
                break;
            case exchange:
                updateExchangeTab();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mContactReceiver);
        getContext().getContentResolver().unregisterContentObserver(mContactsContentObserver);
        // After the receiver is unregistered no broadcast will clear the spinner, so it is stopped
        // here.
        mRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Collapse search view
        if (mSearchView != null && mSearchView.isActionViewExpanded()) {
            mSearchView.collapseActionView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is configured only when the menu has a search item.
        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            configureContactSearchView(searchItem);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Configures listeners and their impact on searchView.
     * Also sets custom hint and listener for SearchLayout within another (native) SearchView
     *
     * @param menuItemSearch - Item containing SearchView
     */
    public void configureContactSearchView(MenuItem
                                                   menuItemSearch) {
        mSearchView = menuItemSearch;
        // Collapsed on every menu preparation, so the search box starts closed.
        mSearchView.collapseActionView();

        final SearchView searchEditText = (SearchView) mSearchView.getActionView();

        //Sets custom hint
        searchEditText.setQueryHint(SecureEmailApplication.getInstance().getString(
                R.string.contact_list_filter_hint)
        );

        searchEditText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting only hides the keyboard; filtering already happened on each change.
                KeyboardUtils.hideKeyboard(getActivity());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored even before data is loaded, so a device list that finishes loading later
                // is filtered by it.
                mSearchText = newText;
                if (mIsDataLoaded) {
                    final Bundle dataBundle = new Bundle();
                    dataBundle.putString(ExtraKey.SEARCH_TEMPLATE.name(), newText);
                    switch (getDataType()) {
                        case device:
                            // Device contacts are filtered in the adapter without reloading and
                            // are skipped when the adapter has none. Zero matches show the
                            // message, except for an empty query, which keeps it hidden.
                            if (getAdapter().getTotalContactCount() > 0) {
                                if (getAdapter().filterContacts(newText) == 0) {
                                    initMessageView();
                                    if (StringUtils.isNullOrEmpty(newText)) {
                                        mMessageView.setVisibility(View.GONE);
                                    }
                                } else {
                                    mMessageView.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case exchange:
                            // Exchange filtering happens in the query; onCreateLoader stores this
                            // bundle in searchArgs, so later reloads keep the template.
                            getLoaderManager().restartLoader(
                                    LoaderId.CONTACTS_LIST.ordinal(),
                                    dataBundle, BaseContactsFragment.this
                            );
                            break;
                        default:
                            break;
                    }

                }
                return true;
            }
        });
    }

    /**
     * Shows the empty state: the not-found text followed by the query when a query exists,
     * otherwise the no-contacts text.
     */
    final void initMessageView() {
        mMessageView.setVisibility(View.VISIBLE);
        if (!StringUtils.isNullOrEmpty(mSearchText)) {
            mMessageText.setText(
                    getString(R.string.cannot_find_contacts_for_template) + mSearchText);
        } else {
            mMessageText.setText(getString(R.string.you_don_t_have_any_contacts_yet));
        }
    }

    /**
     * Called by the switch listener; it stops any spinner from the previous source, enables
     * refresh only for Exchange and reloads the chosen source.
     */
    final void setDataType(ContactSourceType dataType) {
        mDataType = dataType;

        // Change the refresh layout status
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setEnabled(dataType == ContactSourceType.exchange);
        switch (dataType) {
            case device:
                updateDeviceTab();
                break;
            case exchange:
                updateExchangeTab();
                break;
        }
    }

    protected ContactSourceType getDataType() {
        return mDataType;
    }

    abstract protected BaseContactAdapter getAdapter();

    abstract protected RecyclerView.LayoutManager getLayoutManager();

    final void updateExchangeTab() {
        // searchArgs is null until the first Exchange load, which gives the full list; after that
        // it holds the last search bundle.
        if (getDataType() == ContactSourceType.exchange && !isDetached()) {
            getLoaderManager().restartLoader(LoaderId.CONTACTS_LIST.ordinal(),
                    searchArgs, BaseContactsFragment.this);
        }
    }

    /**
     * Device contacts load only with READ_CONTACTS granted, and only while the fragment is added
     * with an activity; without the permission, all permissions are requested once.
     */
    final void updateDeviceTab() {
        if (getDataType() == ContactSourceType.device && !isDetached()) {
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
                if (getDataType() == ContactSourceType.device && !isDetached()) {
                    if (isAdded() && getActivity() != null) {
                        getLoaderManager().restartLoader(
                                LoaderId.DEVICE_CONTACTS_LIST.ordinal(),
                                null, BaseContactsFragment.this);
                    }
                }
            } else {
                if (!mPermissionRequested) {
                    PermissionUtils.requestAllPermissions(getActivity());
                    mPermissionRequested = true;
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // The check runs asynchronously. When online, a sync of the account's standard contacts
        // folder starts, and the spinner keeps running until mContactReceiver gets the
        // items-changed broadcast.
        NetworkUtils.checkInternetAsync(getActivity().getApplicationContext(), null,
                new NetworkUtils.InternetCheckListener() {
                    @Override
                    public void onInternetAvailable() {
                        // Start a sync of the contacts folder
                        SyncItemsService.startSync(
                                getContext(),
                                getAccount().getUuid(),
                                QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.CONTACTS)
                        );
                    }

                    @Override
                    public void onInternetUnavailable() {
                        // The snackbar appears only while attached, but the spinner stops in both
                        // cases.
                        if (!isDetached()) {
                            ((BaseActivity) getActivity()).showSnackBar(
                                    getString(R.string.no_internet_connection_available));
                        }
                        mRefreshLayout.setRefreshing(false);
                    }
                });
    }

    protected Account getAccount() {
        return mActivity.getAccount();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Only the Exchange bundle is remembered; the device loader is always restarted with null.
        if (i == LoaderId.CONTACTS_LIST.ordinal()) {
            searchArgs = bundle;
        }
        // Cleared so search changes made during the load are not applied to stale data.
        mIsDataLoaded = false;
        CursorLoader loader = null;
        String filter = null;
        if (bundle != null && bundle.containsKey(ExtraKey.SEARCH_TEMPLATE.name())) {
            filter = bundle.getString(ExtraKey.SEARCH_TEMPLATE.name());
        }
        // The id is read as a LoaderId ordinal; any other id throws IllegalArgumentException. A
        // null filter means no search template.
        switch (LoaderId.values()[i]) {
            case CONTACTS_LIST:
                loader = ContactsQueries.createSearchLoader(getContext(), getAccount().getId(),
                        filter, isFavoritesOnly());
                break;
            case DEVICE_CONTACTS_LIST:
                loader = ContactsQueries.createAllContactsLoader(getContext(), isFavoritesOnly());
                break;
            default:
                throw new IllegalArgumentException("Unknown loaderId: " + i);
        }
        return loader;
    }

    public abstract boolean isFavoritesOnly();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A result for the source not on screen returns early, leaving the message and
        // mIsDataLoaded as they are.
        switch (LoaderId.values()[loader.getId()]) {
            case CONTACTS_LIST:
                if (getDataType() != ContactSourceType.device) {
                    // moveToFirst is false for an empty cursor; the first empty Exchange result
                    // starts one sync and still loads the empty cursor.
                    if (!data.moveToFirst() && !mSyncOnceIfEmpty) {
                        mSyncOnceIfEmpty = true;
                        SyncItemsService.startSync(getContext(), getAccount().getUuid(),
                                QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.CONTACTS)
                        );
                    }
                    getAdapter().loadContacts(data);
                } else {
                    // Results for a tab that is not shown are ignored
                    return;
                }
                break;
            case DEVICE_CONTACTS_LIST:
                if (getDataType() != ContactSourceType.exchange) {
                    // Device rows are filtered in the adapter by email presence and the current
                    // search text.
                    getAdapter().loadContactsFiltered(data, isWithEmailsOnly(), mSearchText);
                } else {
                    return;
                }
                break;
        }
        // Based on the cursor's row count, before any filtering the adapter applies.
        if (data != null && data.getCount() == 0) {
            initMessageView();
        } else {
            mMessageView.setVisibility(View.GONE);
        }
        mIsDataLoaded = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Checked means Exchange and unchecked means device; the label follows, then setDataType
     * reloads.
     */
    private CompoundButton.OnCheckedChangeListener mContactChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final ContactSourceType dataType = isChecked
                    ? ContactSourceType.exchange
                    : ContactSourceType.device;
            buttonView.setText(dataType.labelResId);
            setDataType(dataType);
        }
    };

    /**
     * Registered only while resumed; it reloads the Exchange list with the last search arguments
     * and stops the pull-to-refresh spinner, and it does nothing while device contacts are shown.
     */
    private BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDataType() == ContactSourceType.exchange && !isDetached()) {
                updateExchangeTab();
                mRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * The main-looper handler delivers onChange on the main thread, where the loaders are
     * restarted.
     */
    private ContentObserver mContactsContentObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {

        @Override
        public boolean deliverSelfNotifications() {
            // Also reloads the device tab whenever the framework asks this; the default return
            // value is kept.
            updateDeviceTab();
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // updateDeviceTab ignores the call while Exchange is shown.
            updateDeviceTab();
        }
    };

}
