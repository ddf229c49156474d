/*
 * Shows an account's public keys in three tabs (manually imported, cached, and all), each with its
 * own ListView whose KeyAdapter is created on first display and refilled on every tab change or
 * resume. onTabChanged loads the tab's keys from KeyManager, reapplies the current search text and
 * sort order, and shows a message view when the list is empty. Search and sort act only on the
 * visible tab's adapter, and both are remembered in fields for later refreshes. Syncing re-fetches
 * every cached key in the background, reports progress through a notification, then reloads the
 * current tab.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.task.BackgroundTask;
import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.NotificationController;
import com.ixderia.secureemail.adapter.KeyAdapter;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.pgp.KeyChoiceCallback;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeyOrigin;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.util.List;

public class ManageSeparatedPublicKeys extends BaseActivity implements TabHost.OnTabChangeListener, KeyChoiceCallback {

	private ListView mImportedListView;

	private ListView mCachedListView;

	private ListView mAllListView;

	TabHost mTabHost;

	private TextView mMessageText;

	View mMessageView;

	/**
	 * Current search text, passed into every adapter refresh and shown in the no-match message;
	 * the empty string means no filter.
	 */
	String mFilter = "";

	private KeyTab mKeyTab;

	/**
	 * Set when a key is opened, so the next onTabChanged (from onResume on return) skips
	 * invalidateOptionsMenu once and then clears the flag.
	 */
	private boolean mIsItemClick;

	/**
	 * True while a sync task runs; onPrepareOptionsMenu uses it to keep the sync item disabled.
	 */
	private boolean mIsSyncing;

	String mAccountUuid;

	/**
	 * Last chosen sort order, reapplied by refreshData to whichever tab is refreshed next.
	 */
	private KeyAdapter.SortOrder mSort = KeyAdapter.SortOrder.NAME;

	/**
	 * Opens the screen for one account; with CLEAR_TOP, an instance already in the task is reused
	 * and activities above it are closed.
	 */
	public static void manage(Context context, String accountUuid) {
		Intent i = new Intent(context, ManageSeparatedPublicKeys.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_separated_public_keys);

		mAccountUuid = getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name());
		mTabHost = (TabHost) findViewById(R.id.keys_tab_host);
		mImportedListView = (ListView) findViewById(R.id.imported);
		mCachedListView = (ListView) findViewById(R.id.cached);
		mAllListView = (ListView) findViewById(R.id.all);
		mMessageView = findViewById(R.id.message_view);
		mMessageText = (TextView) mMessageView.findViewById(R.id.message_text);

		setHomeButtonEnabled(true);

		initTabHost();
	}

	private void initTabHost() {
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);

		// Tab tags are the enum names, which onTabChanged converts back with KeyTab.valueOf. Tabs
		// are added in values() order, so a tab index equals the enum ordinal, and
		// getCurrentAdapter and onPrepareOptionsMenu rely on that.
		for (KeyTab keyTab : KeyTab.values()) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(keyTab.name());
			spec.setContent(keyTab.contentRes);
			spec.setIndicator(getString(keyTab.stringRes));
			mTabHost.addTab(spec);
		}
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Each constant pairs a tab label string with the id of the ListView used as that tab's
	 * content; declaration order is tab order.
	 */
	public enum KeyTab {
		imported(R.string.key_tab_imported, R.id.imported),
		cached(R.string.key_tab_cached, R.id.cached),
		all(R.string.key_tab_all, R.id.all);

		public int stringRes, contentRes;

		KeyTab(int stringRes, int contentRes) {
			this.stringRes = stringRes;
			this.contentRes = contentRes;
		}
	}

	/**
	 * Maps the current tab index to that tab's ListView and returns the adapter attached by
	 * refreshData, cast to KeyAdapter.
	 */
	final KeyAdapter getCurrentAdapter() {
		KeyAdapter currentAdapter;

		final KeyTab keyTab = KeyTab.values()[mTabHost.getCurrentTab()];

		switch (keyTab) {
			case imported:
				currentAdapter = (KeyAdapter) mImportedListView.getAdapter();
				break;
			case cached:
				currentAdapter = (KeyAdapter) mCachedListView.getAdapter();
				break;
			case all:
				currentAdapter = (KeyAdapter) mAllListView.getAdapter();
				break;
			default:
				throw new IllegalStateException("Tab is not set.");
		}

		return currentAdapter;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		switch (item.getItemId()) {
			case R.id.sync_keys:
				syncCachedKeys(item);
				break;

			// Sorting changes only the visible tab's adapter; storing mSort makes the other tabs
			// adopt the same order when they are next refreshed.
			case R.id.set_sort_trust:
				getCurrentAdapter().toggleSort(KeyAdapter.SortOrder.TRUST_LEVEL);
				mSort = KeyAdapter.SortOrder.TRUST_LEVEL;
				break;

			case R.id.set_sort_name:
				getCurrentAdapter().toggleSort(KeyAdapter.SortOrder.NAME);
				mSort = KeyAdapter.SortOrder.NAME;
				break;

			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * Disables the menu item and sets mIsSyncing before the work starts, and undoes both in
	 * onPostExecute, so only one sync runs from this screen at a time.
	 */
	private void syncCachedKeys(final MenuItem item) {
		new BackgroundTask<Void, Integer, String>() {

			NotificationController mNotificationController;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				item.setEnabled(false);
				mIsSyncing = true;
				mNotificationController = SecureEmailApplication.getNotificationController(mAccountUuid);
				mNotificationController.showProgress(getString(R.string.progress_syncing), 0, 0);
			}

			@Override
			protected String doInBackground(Void... params) {
				// Connectivity is checked once before the loop; the returned string becomes the
				// toast and the notification text.
				if (NetworkUtils.isOnline()) {
					List<KeyPairInformation> keys = KeyManager.getKeysWithStatus(KeyOrigin.CASHED);
					for (int i = 0; i < keys.size(); i++) {

						// Publishes the 1-based position and the total, so the third of five keys
						// reports (3, 5).
						publishProgress(i + 1, keys.size());
						try {
							// Replace a cached key when the server now returns a different key for the same address
							KeyPairInformation pi = KeyManager.fetchAndImportKey(getEmail(keys.get(i).getUserID()));
							// When the fetch returns no key, the cached key is kept unchanged.
							if (pi != null && pi.getKeyID() != keys.get(i).getKeyID()) {
								KeyManager.deleteKey(keys.get(i).getKeyID());
							}
						} catch (Exception e) {
							e.printStackTrace();
							// The first failure ends the whole sync, so keys after it in the list
							// are not fetched.
							return getString(R.string.keyimport_error);
						}
					}
				} else {
					return getString(R.string.no_internet_connection_available);
				}

				return getString(R.string.keyimport_success);
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				mNotificationController.showProgress(getString(R.string.progress_syncing), progress[0], progress[1]);
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				showToast(s, true);
				mNotificationController.showUnreadSummary(s);
				mIsSyncing = false;
				item.setEnabled(true);
				// Reloads the visible tab so that replaced or deleted keys show up.
				onTabChanged(mTabHost.getCurrentTabTag());
			}
		}.execute();
	}

	/**
	 * Returns the text between the first "<" and the first ">", so "User <user@host>" gives
	 * "user@host"; without both brackets the input is returned unchanged.
	 */
	final String getEmail(String user){
		if (user.contains("<") && user.contains(">")) {
			user = user.substring(user.indexOf("<") + 1, user.indexOf(">"));
		}

		return user;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.se_manage_public_keys_options, menu);
		configureContactSearchView(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sync item is visible only on the cached tab. This stays current because onTabChanged
		// invalidates the menu on tab switches.
		menu.findItem(R.id.sync_keys).setVisible(KeyTab.values()[mTabHost.getCurrentTab()].equals(KeyTab.cached));
		menu.findItem(R.id.sync_keys).setEnabled(!mIsSyncing);
		return super.onPrepareOptionsMenu(menu);
	}

	private void configureContactSearchView(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getString(R.string.filter_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				KeyboardUtils.hideKeyboard(ManageSeparatedPublicKeys.this);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// filter returns the number of matching keys; zero shows the message with the
				// search text, and any match hides it.
				final int matches = getCurrentAdapter().filter(newText);
	
				mFilter = newText;

				if (matches == 0) initMessageView();
				else mMessageView.setVisibility(View.GONE);

				return true;
			}
		});

		// Closing the search restores the title, refreshes the adapter and clears the stored
		// filter; returning false lets SearchView run its default close handling.
		searchView.setOnCloseListener(() -> {
			setTitle(getString(R.string.manage_public_keys));
			getCurrentAdapter().refresh();
			mFilter = "";
			return false;
		});
	}

	@Override protected void onResume() {
		super.onResume();
		// Reloads the visible tab on every resume, so the list matches the key store each time the
		// screen comes back to the foreground.
		onTabChanged(mTabHost.getCurrentTabTag());
	}

	@Override
	public void onTabChanged(String tabId) {
		mKeyTab = KeyTab.valueOf(tabId);
		List<KeyPairInformation> keys = null;
		switch (mKeyTab) {
			case imported:
				keys = KeyManager.getKeysWithStatus(KeyOrigin.MANUALLY_IMPORTED);
				refreshData(mImportedListView, keys);
				break;
			case cached:
				keys = KeyManager.getKeysWithStatus(KeyOrigin.CASHED);
				refreshData(mCachedListView, keys);
				break;
			case all:
				keys = KeyManager.getKeysForAccounts();
				refreshData(mAllListView, keys);
				break;
		}

		// An empty key list shows the tab-specific empty message; otherwise the message view is
		// hidden.
		if (keys != null && keys.size() == 0) {
			initMessageView();
		} else mMessageView.setVisibility(View.GONE);

		if (!mIsItemClick) invalidateOptionsMenu();
		mIsItemClick = false;
	}

	/**
	 * The first call for a list creates its adapter with the current filter; later calls update
	 * keys and filter in place. Either way the stored sort is reapplied, because fresh data
	 * arrives unsorted.
	 */
	private void refreshData(ListView listView, List<KeyPairInformation> data) {
		if (listView.getAdapter() == null) {
			listView.setAdapter(new KeyAdapter(this, data, mFilter, this));
			((KeyAdapter) listView.getAdapter()).applySort(mSort);
		} else {
			((KeyAdapter) listView.getAdapter()).updateKeys(data, mFilter);
			((KeyAdapter) listView.getAdapter()).applySort(mSort);
		}
	}

	/**
	 * A non-empty filter takes priority and shows the not-found text followed by the filter.
	 * Otherwise the format gets an empty string for the all tab, or the tab name plus a space (for
	 * example "cached "). With no tab yet and no filter, the text is left as it was.
	 */
	final void initMessageView() {
		mMessageView.setVisibility(View.VISIBLE);

		if (!StringUtils.isNullOrEmpty(mFilter)) {
			mMessageText.setText(getString(R.string.cannot_find_keys_for_template) + mFilter);
		} else if (mKeyTab != null) {
			if (KeyTab.all.equals(mKeyTab))
				mMessageText.setText(String.format(getString(R.string.you_don_t_have_any_keys_yet), ""));
			else
				mMessageText.setText(String.format(getString(R.string.you_don_t_have_any_keys_yet), mKeyTab.name() + " "));
		}
	}

	@Override
	public void onKeyChosen(KeyPairInformation key) {
		KeySelectionDetailsActivity.open(this, key.getKeyID());

		// Marks that the next resume comes from the key details screen; see mIsItemClick.
		mIsItemClick = true;
	}
}
