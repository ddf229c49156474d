/*
 * Shows the account's conversations as a threaded, selectable list, loaded in pages from the
 * content provider's conversation URI. The base selection is built once in onViewCreated, and
 * every load appends the current search clause to it. CONVERSATION_LIST reloads from the top and
 * replaces the adapter's cursor, and MESSAGE_LIST_ADD, started from onGetNewItems, appends the
 * next 50 rows. mSearchArgs carries the sort column, sort type and search template between
 * restarts, and selection and opening work by conversation id rather than by message.
 */
package com.ixderia.secureemail.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.LabeledMessageAdapter;
import com.ixderia.secureemail.adapter.SelectableCursorAdapter;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageListDetails;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.database.DBHelper;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.StandardFolder;

/**
 * Shows a threaded list of messages.
 */
public class SEThreadedMessageListFragment extends
		MessageFragment<LabeledMessageAdapter> implements
		LoaderManager.LoaderCallbacks<Cursor>,
		GroupedCursorAdapter.OnGetNewItemsListener, SelectableCursorAdapter.SelectionListener,
		SEMainActivity.DrawerMotionListener {

	/**
	 * Built once in onViewCreated from the account id and returned as the base selection for every
	 * load.
	 */
	private String mSelectionString;

	// region GENERAL
	private LabeledMessageAdapter mAdapter;
	/**
	 * It is set before onSync runs, so later empty loads report an empty list instead of syncing
	 * again.
	 */
	private boolean mSyncOnceIfEmpty = false; // an empty list starts only one
												// automatic sync
	private String mSearchTemplate;

	// endregion

	// region STATIC METHODS

	public static SEThreadedMessageListFragment newInstance(FabHost fabHost, boolean showToolbar) {
		// No arguments bundle is set, because the list covers the whole account rather than one
		// folder.
		SEThreadedMessageListFragment f = new SEThreadedMessageListFragment();
		f.setShowToolbar(showToolbar);
		f.setFabController(fabHost);
		return f;
	}

	// endregion

	// region LIFECYCLE
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This has to run before any load, since onCreateLoader appends the search clause to this
		// string.
		mSelectionString = MailSyncDb.buildVisibleItemsSelection(getAccount()
				.getId());
	}

	// endregion

	// region CURSOR LOADING METHODS
	@Override
	public Loader<Cursor> onCreateLoader(
			int loaderId, Bundle args) {
		// Both supported ids build the same query and differ only in their limit; any other id
		// throws.
		LoaderId id = LoaderId.values()[loaderId];
		switch (id) {
		case MESSAGE_LIST_ADD:
		case CONVERSATION_LIST: {

			String sel = getSelectionString();
			String sort = getCurrentSortOrderString();
			if (args != null && args.containsKey(ExtraKey.SORT_ORDER.name())) { // a passed sort order replaces the current one
				sort = buildSortOrderString(args
						.getString(ExtraKey.SORT_ORDER.name()));
			}

			if (args != null
					&& args.containsKey(ExtraKey.SEARCH_TEMPLATE.name())) {
				mSearchTemplate = args.getString(ExtraKey.SEARCH_TEMPLATE
						.name());
			} else {
				mSearchTemplate = null;
			}
			sel += getSearchString(mSearchTemplate);

            String limit;
			int limitCount;
			int limitStart;

			// With 80 conversations shown, a full reload uses "0, 80" and a paging load uses "80,
			// 50"; with 20 shown, a full reload uses "0, 50".
			if (loaderId == LoaderId.CONVERSATION_LIST.ordinal()) {
				limitStart = 0;
				limitCount = 50;
				if (mAdapter.getCount() >= limitCount) // keep the items
														// already loaded
					limitCount = mAdapter.getCount();
			} else {
				limitStart = mAdapter.getCount();
				limitCount = 50;
			}
			limit = String.valueOf(limitStart) + ", "
                    + String.valueOf(limitCount);

			// The limit string is the only projection entry, not a column name.
			String[] columnsToShow = {limit};
			// The second selection argument is the enum name SENT_ITEMS, not a folder id; with the
			// account id, the two fill the ? placeholders in sel in order.
			String sentFolderId = StandardFolder.SENT_ITEMS.name();
			String userId = String.valueOf(getAccount().getId());
			String[] sentFolderParams = {userId, sentFolderId};
            return new CursorLoader(mActivity,
					SecureEmailContentProvider.conversationListUri,
					columnsToShow, sel, sentFolderParams, sort);
		}
		default: {
			throw new IllegalArgumentException("Unknown loaderId " + loaderId);
		}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		if (data == null || data.isClosed()) {
			return;
		}

		// group by date only when sorted by sent time, otherwise no grouping
		GroupedCursorAdapter.GroupType type = getCurrentSortColumn().equals(
				DBHelper.Table.MessageColumns2.sentTime.name()) ? GroupedCursorAdapter.GroupType.DATE
				: GroupedCursorAdapter.GroupType.OTHER;
		// getColumnIndex returns -1 when the sort column is missing from the cursor, and that
		// value reaches the adapter unchanged.
		int index = data.getColumnIndex(getCurrentSortColumn());
		mAdapter.setGrouping(type, index);

		// A page load only appends; a full load first shows or hides the empty-list message and
		// then replaces the cursor, even when it is empty.
		switch (LoaderId.values()[loader.getId()]) {
		case MESSAGE_LIST_ADD: {
			mAdapter.appendCursor(data);
			break;
		}
		case CONVERSATION_LIST: {
			if (data.moveToFirst()) {
				hideMessage();
			} else {
				// Search misses come first; otherwise the first empty load shows a waiting message
				// and syncs once, and later empty loads report no emails.
				if (!StringUtils.isNullOrEmpty(mSearchTemplate)) {
					String msg = getString(R.string.cannot_find_emails_for_template);
					showMessage(msg + " " + mSearchTemplate, false);
				} else if (mSyncOnceIfEmpty) {
					String msg = getString(R.string.you_don_t_have_any_emails_yet);
					showMessage(msg, false);
				} else {
					String msg = getString(R.string.please_wait_syncing);
					showMessage(msg, true);
					mSyncOnceIfEmpty = true;
					onSync();
				}
			}
			mAdapter.swapCursor(data);
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> loader) {
	}

	// endregion

	// region LIST_ITEM_CALLBACKS
	@Override
	public void onItemClick(MessageListItemBinder info) {
		// In select mode, conversations are keyed by conversationId and received time, with no
		// folder id.
		if (isInActionMode()) {
			// check SELECT MODE!
			boolean isSelected = mAdapter.isSelected(String.valueOf(info.conversationId),
					info.receivedTime);
			mAdapter.select(String.valueOf(info.conversationId), null, !isSelected, info.receivedTime);
			onUpdateSelection();
		} else {
			if (info != null) {
				// open NEW activity to display Conversation content
				if (info.temp) {
					Toast.makeText(getActivity(),
							R.string.warning_message_is_syncing,
							Toast.LENGTH_LONG).show();
				} else {
					// Opens the conversation on a separate screen for this account; temp items are
					// refused above with a toast.
					SEMessageListDetails
							.openDetails(getContext(), info.conversationId,
									getAccount().getUuid());
					mIsItemClick = true;
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(MessageListItemBinder item) {
		// Toggles the conversation's selection and returns true to consume the long click.
		mAdapter.select(String.valueOf(item.conversationId), null,
				!mAdapter.isSelected(String.valueOf(item.conversationId),
						item.receivedTime), item.receivedTime);
		onUpdateSelection();

		return true;
	}

	@Override
	public void onThreadCountMessageClick() {

	}

	@Override
	public void onHeaderClicked(String headerTitle) {
		selectAllAfter(headerTitle);
	}

	// endregion

	@Override
	protected String getSelectionString() {
		return mSelectionString;
	}

	@Override
	protected void onSync() {
		Context context = getContext();
		if (context != null) {
			// Starts a sync for the whole account, with no folder id.
			SyncItemsService.startSync(context, mActivity.getAccount()
					.getUuid());
		}
	}

	@Override
	protected LabeledMessageAdapter getAdapter() {
		if (mAdapter == null) {
			// Created once with the account's name, email and sent-items folder id, then reused.
			mAdapter = new LabeledMessageAdapter(mActivity, null, null, this,
					getAccount().getName(), getAccount().getEmail(),
					QueryHelper.getFolderIdByStandard(getAccount(),
							StandardFolder.SENT_ITEMS), null, 0);
			mAdapter.setListener(this);
		}
		return mAdapter;
	}

	@Override
	protected void selectAll() {
		selectAllAfter(getString(R.string.date_index_today));
	}

	private void selectAllAfter(String stringDate) {
		if (mActionMode != null)
			mActionMode.setTitle(null);
		// Uses getCount() because this adapter's size is read that way; with no items nothing is
		// selected.
		if (mAdapter.getCount() != 0) {
			mAdapter.selectUpToDate(stringDate);
			onUpdateSelection();
		}
	}

	@Override
	protected void sort(String column) {
		// The column stays in the shared arguments for later restarts, together with whether it
		// compares as an integer or a string; valueOf throws IllegalArgumentException for a name
		// that is not a MessageColumns2 constant.
		mSearchArgs.putString(ExtraKey.SORT_ORDER.name(), column); // !!! save
																	// sort
																	// order
		switch (DBHelper.Table.MessageColumns2.valueOf(column)) {
		// The four numeric columns sort as Integer, and every other column sorts as String.
		case sentTime:
		case receivedTime:
		case isRead:
		case attachmentsCount:
			mSearchArgs.putInt(ExtraKey.SORT_ORDER_TYPE.name(),
					LabeledMessageAdapter.ColumnType.Integer.ordinal());
			break;
		default:
			mSearchArgs.putInt(ExtraKey.SORT_ORDER_TYPE.name(),
					LabeledMessageAdapter.ColumnType.String.ordinal());
			break;
		}
		getLoaderManager().restartLoader(LoaderId.CONVERSATION_LIST.ordinal(),
				mSearchArgs, this);
	}

	@Override
	protected void refreshMessageList() {
		if (isResumed()) {
			// Removing the sort column makes onCreateLoader use getCurrentSortOrderString(), while
			// the search template and sort type stay.
			if (mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
				mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
			}
			try {
				getLoaderManager().restartLoader(LoaderId.CONVERSATION_LIST.ordinal(),
						mSearchArgs, this);
			} catch (Exception ignored) {
			}
		}
	}

	// region SEARCH METHODS
	@Override
	protected void onSearch(String template) {
		// A search reload drops the sort column so it runs in the current sort order.
		if (mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
			mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
		}
		mSearchArgs.putString(ExtraKey.SEARCH_TEMPLATE.name(), template);
		getLoaderManager().restartLoader(LoaderId.CONVERSATION_LIST.ordinal(),
				mSearchArgs, this);
	}

	// endregion

	// region SYNC METHODS
	@Override
	public void onGetNewItems() {
		// The next page has to follow the current sort order so it lines up with the rows already
		// loaded.
		if (mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
			mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
		}
		try {
			getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST_ADD.ordinal(),
					mSearchArgs, this);
		} catch (Exception e) {
		}
	}

	// endregion
}
