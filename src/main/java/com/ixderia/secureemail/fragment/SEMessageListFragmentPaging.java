/*
 * Shows the messages of a single mail folder as a paged, selectable list, loaded from the content
 * provider through CursorLoaders. The folder arrives either as an id or as a standard folder, and
 * onViewCreated derives the other value. Two loader ids share onCreateLoader and onLoadFinished:
 * MESSAGE_LIST reloads from the top and replaces the adapter's cursor, while MESSAGE_LIST_ADD,
 * started from onGetNewItems, fetches the next 50 rows and appends them. mSearchArgs carries the
 * search template and sort order from one restart to the next, and an empty unfiltered list starts
 * one automatic sync.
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
import com.ixderia.secureemail.adapter.FilteredMessageAdapter;
import com.ixderia.secureemail.adapter.SelectableCursorAdapter;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.database.DBHelper;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.StandardFolder;

public class SEMessageListFragmentPaging extends
		MessageFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, GroupedCursorAdapter.OnGetNewItemsListener,
		SelectableCursorAdapter.SelectionListener,
		SEMainActivity.DrawerMotionListener {

	// region GENERAL
	private SelectableCursorAdapter mAdapter;
	/**
	 * Each of these two fields is derived from the other in onViewCreated; onSync and
	 * onCreateLoader look the id up again from mStandardFolder while it is null or empty.
	 */
	private String mFolderId;
	private StandardFolder mStandardFolder;
	/**
	 * It is set before onSync runs, so the next empty load shows the "no emails yet" message
	 * instead of syncing again; nothing here resets it.
	 */
	private boolean mSyncOnceIfEmpty = false; // an empty list starts only one
												// automatic sync
	private String mSearchTemplate;

	// endregion

	// region STATIC METHODS

	public static SEMessageListFragmentPaging newInstance(
			StandardFolder standardFolder, FabHost fabHost, boolean showToolbar) {
		// Only the folder goes into the arguments bundle that onViewCreated reads; the toolbar
		// flag and FAB host are set directly on the instance.
		Bundle args = new Bundle();
		args.putSerializable(ExtraKey.STANDARD_FOLDER.name(), standardFolder);
		SEMessageListFragmentPaging f = new SEMessageListFragmentPaging();
		f.setShowToolbar(showToolbar);
		f.setArguments(args);
		f.setFabController(fabHost);
		return f;
	}

	/**
	 * Keyed by FOLDER_ID, so onViewCreated looks up the standard folder from the id instead of the
	 * reverse.
	 */
	public static SEMessageListFragmentPaging newInstance(String folderId,
			FabHost fabHost, boolean showToolbar) {
		Bundle args = new Bundle();
		args.putSerializable(ExtraKey.FOLDER_ID.name(), folderId);
		SEMessageListFragmentPaging f = new SEMessageListFragmentPaging();
		f.setShowToolbar(showToolbar);
		f.setArguments(args);
		f.setFabController(fabHost);
		return f;
	}

	// endregion

	// region LIFECYCLE

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each factory sets exactly one of the two keys; the other value is derived through
		// QueryHelper so that both folder fields are filled before loading.
		if (getArguments().containsKey(ExtraKey.FOLDER_ID.name())) {
			mFolderId = getArguments().getString(ExtraKey.FOLDER_ID.name());
			mStandardFolder = QueryHelper.getStandardFolder(getAccount()
					.getId(), mFolderId);
		} else if (getArguments().containsKey(ExtraKey.STANDARD_FOLDER.name())) {
			mStandardFolder = (StandardFolder) getArguments()
					.getSerializable(ExtraKey.STANDARD_FOLDER.name());
			mFolderId = QueryHelper.getFolderIdByStandard(getAccount(),
					mStandardFolder);
		} else {
			// This branch runs only when the fragment was built without either factory's
			// arguments; both folder fields then stay null.
			mActivity.showToast("UNUSUAL STATE OF APP!!!", true);
		}
	}

	@Override
	protected void selectAll() {
		// The "today" date label is the bound here, in the same string form that header titles
		// pass through onHeaderClicked.
		selectAllAfter(getString(R.string.date_index_today));
	}

	private void selectAllAfter(String stringDate) {
		// The action mode title is cleared first; with an empty adapter nothing is selected and
		// onUpdateSelection is not called.
		if (mActionMode != null)
			mActionMode.setTitle(null);
		if (mAdapter.getItemCount() != 0) {
			mAdapter.selectUpToDate(stringDate);
			onUpdateSelection();
		}
	}

	@Override
	protected void sort(String column) {
		Bundle args = new Bundle();
		// The bundle holds only the sort column; onCreateLoader stores it as mSearchArgs, so the
		// restarted load runs without a search template.
		args.putString(ExtraKey.SORT_ORDER.name(), column); // !!! save sort
															// order
		getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(), args, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The standard folder is looked up again from mFolderId; when it is the inbox, this
		// account's unread notifications are cleared.
		StandardFolder standardFolder = QueryHelper.getStandardFolder(
				getAccount().getId(), mFolderId);
		if (StandardFolder.INBOX.equals(standardFolder)) {
			SecureEmailApplication.getNotificationController(
					getAccount().getUuid()).clearUnread();
		}
	}

	@Override
	protected void onSync() {
		Context context = getContext();
		// getContext() is null while the fragment is not attached, and no sync starts then.
		if (context != null) {
			if (StringUtils.isNullOrEmpty(mFolderId)) {
				mFolderId = QueryHelper.getFolderIdByStandard(getAccount(),
						mStandardFolder);
			}
			SyncItemsService.startSync(context, mActivity.getAccount().getUuid(),
					mFolderId);
		}
	}

	// endregion

	@Override
	protected void refreshMessageList() {
		if (isResumed()) {
			// Dropping a passed sort order makes onCreateLoader fall back to
			// getCurrentSortOrderString(), while any search template stays in the arguments.
			if (mSearchArgs != null && mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
				mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
			}
			try {
				getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(), mSearchArgs,
						this);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected SelectableCursorAdapter getAdapter() {
		if (mAdapter == null) {
			// Created once and then reused; its filter gets the sent-items folder id, which
			// onLoadFinished sets again after each load.
			mAdapter = new FilteredMessageAdapter(mActivity, null, null, this,
					QueryHelper.getFolderIdByStandard(getAccount(),
							StandardFolder.SENT_ITEMS), null, 0);
			mAdapter.setListener(this);
		}
		return mAdapter;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId,
			Bundle args) {
		// Kept so that paging, refresh and search restarts reuse the same search and sort
		// arguments.
		mSearchArgs = args;

		if (StringUtils.isNullOrEmpty(mFolderId)) { // only the standard folder
                                                    // is known
			mFolderId = QueryHelper.getFolderIdByStandard(getAccount(),
					mStandardFolder);
		}

		String where = getSelectionString();

		// Outbox also lists locally cached messages
		String[] whereArgs = null;
		// For account 7's outbox the clause becomes (base OR (userId = ? AND state = 'CACHED'))
		// with ? bound to 7, so the account's cached messages appear whatever their folder id.
		if (StandardFolder.OUTBOX.equals(mStandardFolder)) {
			whereArgs = new String[]{String.valueOf(getAccount().getId())};
			where = "(" + where + " OR ("
					+ DBHelper.Table.MessageColumns2.userId.name()
					+ " = ? AND "
					+ DBHelper.Table.MessageColumns2.state.name()
					+ " = '"
					+ SystemFolders.MessageState.CACHED
							.name() + "'))";
		}

		String sort = getCurrentSortOrderString();
		if (args != null && args.containsKey(ExtraKey.SORT_ORDER.name())) {  // a passed sort order replaces the current one
			sort = buildSortOrderString(args
					.getString(ExtraKey.SORT_ORDER.name()));
		}

		if (args != null && args.containsKey(ExtraKey.SEARCH_TEMPLATE.name())) {
			mSearchTemplate = args.getString(ExtraKey.SEARCH_TEMPLATE.name());
		} else {
			mSearchTemplate = null;
		}

		where += getSearchString(mSearchTemplate);

		// a full reload keeps at least the items already shown, a paging
		// load appends the next 50
		String limit;
		int limitStart = 0;
		int limitCount = 50;
		// With 120 items shown, a full reload uses "0, 120" and a paging load uses "120, 50"; with
		// 30 items shown, a full reload uses "0, 50".
		if (loaderId == LoaderId.MESSAGE_LIST.ordinal()) {
			limitStart = 0;
			if (mAdapter.getItemCount() >= limitCount)
				limitCount = mAdapter.getItemCount();
		} else {
			limitStart = mAdapter.getItemCount();
		}
		limit = String.valueOf(limitStart) + ", " + String.valueOf(limitCount);

		// The limit string is the only projection entry, not a column name, and it reaches the
		// provider in that slot.
		String[] columnsToShow = {limit};
		return new CursorLoader(mActivity,
				SecureEmailContentProvider.messagesListUri, columnsToShow,
				where, whereArgs, sort);
	}

	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor data) {
		if (!data.isClosed()) {

			Cursor cursor = data;
			// group by date only when sorted by sent time, otherwise no
			// grouping
			GroupedCursorAdapter.GroupType type = getCurrentSortColumn().equals(
					DBHelper.Table.MessageColumns2.sentTime.name()) ? GroupedCursorAdapter.GroupType.DATE
					: GroupedCursorAdapter.GroupType.OTHER;
			// getColumnIndex returns -1 when the sort column is not in the cursor, and that index
			// is passed to the adapter unchanged.
			int index = cursor.getColumnIndex(getCurrentSortColumn());
			mAdapter.setGrouping(type, index);

			if (!isDetached()) {
				((FilteredMessageAdapter) mAdapter).setFilter(QueryHelper.getFolderIdByStandard(getAccount(),
						StandardFolder.SENT_ITEMS));
			}

			// Loader ids are enum ordinals, so values()[id] maps back to the enum.
			switch (LoaderId.values()[loader.getId()]) {
				case MESSAGE_LIST:
                    if (cursor.moveToFirst()) {
                        hideMessage();
                    } else {
                        // A search with no hits is reported first; without a search, the first
                        // empty load shows a waiting message and syncs, and later empty loads
                        // report an empty folder.
                        if (!StringUtils.isNullOrEmpty(mSearchTemplate)) {
                            String initialMessage = getString(R.string.cannot_find_emails_for_template);
                            showMessage(initialMessage + " " + mSearchTemplate, false);
                        } else if (mSyncOnceIfEmpty) {
                            String initialMessage = getString(R.string.you_don_t_have_any_emails_yet);
                            showMessage(initialMessage, false);
                        } else {
                            String initialMessage = getString(R.string.please_wait_syncing);
                            showMessage(initialMessage, true);
                            mSyncOnceIfEmpty = true;
                            onSync();
                        }
                    }

                    // The cursor is swapped in even when it is empty, so the list clears.
                    mAdapter.swapCursor(cursor);
                    break;
                case MESSAGE_LIST_ADD:
				    mAdapter.appendCursor(cursor);
				    break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	// region SYNC METHODS
	@Override
	public void onGetNewItems() {
		// Removing the sort order keeps the next page in the current sort order, matching the rows
		// already shown.
		if (mSearchArgs != null && mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
			mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
		}
		try {
			getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST_ADD.ordinal(),
					mSearchArgs, this);
		} catch (Exception ignored) {
		}
	}

	// endregion

	// region LIST_ITEM_CALLBACKS
	@Override
	public void onItemClick(MessageListItemBinder msgMeta) {
		if (isInActionMode()) { // check SELECT MODE
			// Selection is keyed by item id and received time, and a click toggles it.
			boolean isSelected = mAdapter.isSelected(msgMeta.itemId,
					msgMeta.receivedTime);
			mAdapter.select(msgMeta.itemId, mFolderId, !isSelected,
					msgMeta.receivedTime);
			onUpdateSelection();
		} else {
			// Items still marked temp are not opened; a toast is shown instead.
			if (msgMeta.temp) {
				Toast.makeText(getActivity(),
						R.string.warning_message_is_syncing, Toast.LENGTH_LONG)
						.show();
			} else {
				onOpenMessage(msgMeta);
				mIsItemClick = true;
			}
		}
	}

	@Override
	public void onThreadCountMessageClick() {

	}

	/**
	 * Toggles the item's selection the same way a click does in select mode, and returns true to
	 * consume the long click.
	 */
	@Override
	public boolean onItemLongClick(MessageListItemBinder msgMeta) {
		// Start SELECT MODE
		mAdapter.select(msgMeta.itemId, mFolderId,
				!mAdapter.isSelected(msgMeta.itemId, msgMeta.receivedTime),
				msgMeta.receivedTime);
		onUpdateSelection();
		return true;
	}

	@Override
	public void onHeaderClicked(String headerTitle) {
		selectAllAfter(headerTitle);
	}

	// endregion

	// region SEARCH METHODS

	@Override
	protected void onSearch(String template) {
		// The template is added to the current arguments, so a sort order still present there also
		// applies to the search reload.
		mSearchArgs.putString(ExtraKey.SEARCH_TEMPLATE.name(), template);
		getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(),
				mSearchArgs, this);
	}

	// endregion

	@Override
	protected String getSelectionString() {
		// Account 7 with folder id "abc" gives userId = 7 AND folderId = 'abc' AND state <>
		// "DELETED"; the values are concatenated into the SQL text.
		return DBHelper.Table.MessageColumns2.userId.name()
				+ " = "
				+ String.valueOf(getAccount().getId())
				+ " AND "
				+ DBHelper.Table.MessageColumns2.folderId.name()
				+ " = '"
				+ mFolderId
				+ "' AND "
				+ DBHelper.Table.MessageColumns2.state.name()
				+ " <> \""
				+ SystemFolders.MessageState.DELETED.name()
				+ "\"";
	}

}
