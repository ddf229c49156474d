/*
 * Loads a paged message list from the content provider into a categorized adapter, and handles
 * selection, search, sorting and loading more items as the list scrolls. Subclasses supply the
 * base selection clause and the sync action. Search and sort settings travel in the shared
 * mSearchArgs bundle to restartLoader, and onCreateLoader reads them back. The MESSAGE_LIST loader
 * reloads from the start and covers every item already shown, while MESSAGE_LIST_ADD fetches the
 * next page and appends it. getAdapter must have created the adapter before any loader starts,
 * because onCreateLoader reads its item count.
 */
package com.ixderia.secureemail.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.adapter.CategorizedMessageAdapter;
import com.ixderia.secureemail.adapter.SelectableCursorAdapter;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.StandardFolder;

abstract public class BaseChatMessageListFragment extends MessageFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, GroupedCursorAdapter.OnGetNewItemsListener, SelectableCursorAdapter.SelectionListener, SEMainActivity.DrawerMotionListener {

    /**
     * Created lazily by getAdapter and then shared by the loader callbacks and the selection
     * handlers.
     */
    private CategorizedMessageAdapter mAdapter;
    /**
     * Set by the first empty, unsearched load, which also triggers a sync; later empty loads show
     * the "no emails" message instead of syncing again. Nothing in this class resets it.
     */
    private boolean mSyncOnceIfEmpty = false;
    /**
     * Search template of the most recent load, or null; onLoadFinished uses it to choose the
     * empty-list message.
     */
    private String mSearchTemplate;

    @Override
    protected CategorizedMessageAdapter getAdapter() {
        // Builds the adapter with the account's sent-items folder id and registers this fragment
        // as its listener.
        if (this.mAdapter == null) {
            this.mAdapter =
                    new CategorizedMessageAdapter(this.mActivity, null, null, this,
                            QueryHelper.getFolderIdByStandard(
                                    getAccount(),
                                    StandardFolder.SENT_ITEMS),
                            null,
                            0);

            this.mAdapter.setListener(this);
        }

        return this.mAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle data) {
        String selectionString = this.getSelectionString();
        String sortNewOrderString = this.getCurrentSortOrderString();

        // A sort order in the args overrides the current sort. A missing template clears
        // mSearchTemplate, so an earlier search does not carry over.
        if (data != null){
            if (data.containsKey(ExtraKey.SORT_ORDER.name())) {
                String sortOrderType = data.getString(ExtraKey.SORT_ORDER.name());

                sortNewOrderString = this.buildSortOrderString(sortOrderType);
            }

            if (data.containsKey(ExtraKey.SEARCH_TEMPLATE.name())) {
                this.mSearchTemplate = data.getString(ExtraKey.SEARCH_TEMPLATE.name());
            } else {
                this.mSearchTemplate = null;
            }
        } else {
            this.mSearchTemplate = null;
        }

        String searchString = this.getSearchString(this.mSearchTemplate);

        // The search clause is appended without a separator, so an empty search string leaves the
        // selection unchanged.
        selectionString += searchString;

        int pageLimit = 50;
        int offsetValue, pageValue;

        // With 120 items loaded, a full reload asks for "0, 120" so that no loaded pages are
        // dropped, while a load-more asks for "120, 50". With fewer than 50 items loaded, a full
        // reload asks for "0, 50".
        if (arg0 == LoaderId.MESSAGE_LIST.ordinal()) {
            offsetValue = 0;
            pageValue = pageLimit;

            if (this.mAdapter.getItemCount() >= pageLimit) {
                pageValue = this.mAdapter.getItemCount();
            }
        } else {
            offsetValue = this.mAdapter.getItemCount();
            pageValue = pageLimit;
        }

        String offset = String.valueOf(offsetValue);
        String pageset = String.valueOf(pageValue);

        // offset and page size for the provider's paged query
        String[] limitArgs = {offset + ", " + pageset};

        // The limit string is passed where CursorLoader takes the projection, so the provider
        // receives it in that argument.
        return new CursorLoader(this.mActivity,
                SecureEmailContentProvider.messagesListUri,
                limitArgs, selectionString, null, sortNewOrderString);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        // A null or closed cursor is ignored, and the adapter keeps its current data.
        if (data == null || data.isClosed()) {
            return;
        }

        String messageCursor = this.getCurrentSortColumn();
        String messageVal = DatabaseContract.Tables.MessageColumns2.sentTime.name();

        // Rows are grouped by date only when the sort column is sentTime. The grouping column
        // index is -1 if the cursor lacks that column.
        GroupedCursorAdapter.GroupType groupType = GroupedCursorAdapter.GroupType.OTHER;

        if (messageCursor.equals(messageVal))
        {
            groupType = GroupedCursorAdapter.GroupType.DATE;
        }

        int columnTemplateIndex = data.getColumnIndex(this.getCurrentSortColumn());

        this.mAdapter.setGrouping(groupType, columnTemplateIndex);

        String templateString;
        int loaderId = loader.getId();

        // Maps the loader id back to the enum by ordinal, matching the ordinal() values used to
        // start the loaders.
        switch (LoaderId.values()[loaderId]) {
            case MESSAGE_LIST:
                // When a full reload is empty, the message depends on the case: a search shows
                // "cannot find" plus the template, a second empty load shows "no emails", and the
                // first empty load shows a waiting message and starts a sync. The cursor is
                // swapped in every case.
                if (data.moveToFirst()) {
                    this.hideMessage();
                } else if (!StringUtils.isNullOrEmpty(this.mSearchTemplate)) {
                    templateString = this.getString(R.string.cannot_find_emails_for_template);
                    this.showMessage(templateString + " " + this.mSearchTemplate, false);

                } else if (this.mSyncOnceIfEmpty) {
                    this.showMessage(this.getString(R.string.you_don_t_have_any_emails_yet), false);
                } else {
                    this.showMessage(this.getString(R.string.please_wait_syncing), true);

                    this.mSyncOnceIfEmpty = true;

                    this.onSync();
                }

                this.mAdapter.swapCursor(data);
                break;
            case MESSAGE_LIST_ADD:
                // Adds the next page after the items already in the adapter.
                this.mAdapter.appendCursor(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void selectAll() {
        // Selecting all works like a click on the header whose id is the "today" date index
        // string.
        this.selectAllAfter(this.getString(R.string.date_index_today));
    }

    private void selectAllAfter(String date) {
        // Clears the action-mode title. With no items, it returns before the selection changes and
        // before onUpdateSelection runs.
        if (this.mActionMode != null) {
            this.mActionMode.setTitle(null);
        }

        if (this.mAdapter.getItemCount() == 0) {
            return;
        }

        this.mAdapter.selectUpToDate(date);
        this.onUpdateSelection();
    }

    @Override
    protected void onSearch(String template) {
        // Kept in mSearchArgs, so later sorts and refreshes reuse the same search.
        this.mSearchArgs.putString(ExtraKey.SEARCH_TEMPLATE.name(), template);

        this.getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(),
                this.mSearchArgs, this);
    }

    @Override
    public void onHeaderClicked(String headerId) {
        this.selectAllAfter(headerId);
    }

    @Override
    public void onThreadCountMessageClick() {

    }

    @Override
    public boolean onItemLongClick(MessageListItemBinder itemBinder) {
        // Toggles selection of the item, identified by item id and received time.
        this.mAdapter.select(itemBinder.itemId,
                itemBinder.folderId,
                !this.mAdapter.isSelected(itemBinder.itemId, itemBinder.receivedTime),
                itemBinder.receivedTime);
        this.onUpdateSelection();

        return true;
    }

    @Override
    public void onItemClick(MessageListItemBinder itemBinder) {
        // In action mode a click toggles selection. A temporary item that is still syncing shows a
        // warning. Otherwise the message opens and mIsItemClick is set.
        if (this.isInActionMode()) {

            this.mAdapter.select(itemBinder.itemId,
                    itemBinder.folderId,
                    !this.mAdapter.isSelected(itemBinder.itemId, itemBinder.receivedTime),
                    itemBinder.receivedTime);
            this.onUpdateSelection();
        } else if (itemBinder.temp) {
            Toast.makeText(this.getActivity(), R.string.warning_message_is_syncing, Toast.LENGTH_LONG).show();
        } else {
            this.onOpenMessage(itemBinder);

            this.mIsItemClick = true;
        }
    }

    @Override
    protected void sort(String sortOrderText) {
        // Stored only until the next refresh or load-more, because both remove it and fall back to
        // getCurrentSortOrderString.
        this.mSearchArgs.putString(ExtraKey.SORT_ORDER.name(), sortOrderText);

        this.getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(),
                this.mSearchArgs, this);
    }

    @Override
    protected void refreshMessageList() {
        // Only reloads while resumed. Any exception from restarting the loader is discarded.
        if (this.isResumed()) {
            if (this.mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
                this.mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
            }

            try {
                this.getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(), this.mSearchArgs, this);

            } catch (Exception e) {}
        }
    }

    @Override
    public void onGetNewItems(){
        // Called when the adapter needs more items; the MESSAGE_LIST_ADD loader takes its offset
        // from the current item count.
        if (this.mSearchArgs.containsKey(ExtraKey.SORT_ORDER.name())) {
            this.mSearchArgs.remove(ExtraKey.SORT_ORDER.name());
        }

        try {
            this.getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST_ADD.ordinal(), this.mSearchArgs, this);

        } catch (Exception e) {}
    }
}
