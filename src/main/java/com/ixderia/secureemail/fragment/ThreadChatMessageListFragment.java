/*
 * Shows one email conversation as a chat-like list, oldest message first, loaded from the messages
 * content provider through the support LoaderManager. A selection built from the account's visible
 * items plus the conversation id feeds onCreateLoader. That loader asks either for a page window
 * of the whole thread or, while the thread is collapsed and holds more than two messages, for only
 * its first and last message; onThreadCountMessageClick expands it and reloads. onLoadFinished
 * swaps or appends cursors, starts a one-time sync when the thread is empty and preselects the
 * newest message on the first load. Lifecycle calls are forwarded to visible message detail views,
 * and the delete menu removes the whole conversation unless a visible message is still processing.
 */
package com.ixderia.secureemail.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.SelectableCursorAdapter;
import com.ixderia.secureemail.adapter.ThreadedMessageAdapter;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.constant.SortOrder;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.DatabaseContract.Tables.Table;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.dialog.DeleteMessagesDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.view.MessageDetailsView;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.StandardFolder;

import java.io.File;

public class ThreadChatMessageListFragment extends MessageFragment<ThreadedMessageAdapter>
        implements LoaderManager.LoaderCallbacks<Cursor>,
        GroupedCursorAdapter.OnGetNewItemsListener,
        SelectableCursorAdapter.SelectionListener,
        SEMainActivity.DrawerMotionListener {
    public static final String TAG = ThreadChatMessageListFragment.class.getSimpleName();

    /**
     * {@code true} once an empty message list has started a sync, so that sync is started only once.
     */
    private boolean mSyncOnceIfEmpty = false;
    /**
     * Created lazily by getAdapter. onCreateLoader reads its item count, so the adapter must exist
     * before any loader starts.
     */
    private ThreadedMessageAdapter mAdapter;

    /**
     * Set in onViewCreated and null until then.
     */
    private String mSelectionString;
    /**
     * Stays true until the first MESSAGE_LIST result with at least one row has marked its newest
     * message as selected.
     */
    private boolean isOnload;
    private long mConversationId;
    /**
     * False while the thread shows only its first and last message. Nothing in this class sets it
     * back to false, so once true every later load fetches the full list.
     */
    private boolean isExpanded = false;
    /**
     * Thread size handed to the adapter as its thread level; 0 whenever the full list is loaded.
     */
    private int messagesCount;

    /**
     * The conversation id and an ascending sort order go into the arguments, while the FAB host is
     * set directly on the instance.
     */
    public static ThreadChatMessageListFragment newInstance(FabHost fabController, long conversationId) {
        ThreadChatMessageListFragment threadChatListFragment = new ThreadChatMessageListFragment();

        Bundle args = new Bundle();
        args.putLong(ExtraKey.CONVERSATION_ID.name(), conversationId);
        args.putString(ExtraKey.SORT_ORDER.name(),
                SortOrder.ASC.name());
        threadChatListFragment.setArguments(args);

        threadChatListFragment.setFabController(fabController);
        return threadChatListFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The selection and the first-load flag are set here, once the account is reachable, so
        // the first loader run sees them.
        mConversationId = getArguments().getLong(ExtraKey.CONVERSATION_ID.name());
        setSelectionString(mConversationId);
        isOnload = true;
        listView.setFastScrollEnabled(false);
        listView.setDivider(null);
        // mSearchArgs is the bundle that refreshMessageList and onGetNewItems pass to
        // restartLoader.
        mSearchArgs.putString(ExtraKey.SORT_ORDER.name(), MessageColumns2.sentTime.name());
        mActivity.setHomeButtonEnabled(true);
    }

    @Override
    protected void initFab() {
    }

    /**
     * The conversation id is concatenated into the SQL text as a number; for example, id 42
     * appends " AND conversationId = 42 " to the account's visible-items filter.
     */
    public void setSelectionString(long conversationId) {
        mSelectionString = MailSyncDb.buildVisibleItemsSelection(getAccount().getId())
                + " AND " + MessageColumns2.conversationId.name()
                + " = " + conversationId + " ";
    }

    @Override
    protected String getSelectionString() {
        return mSelectionString;
    }

    @Override
    protected void onSync() {
        // A sync starts only when both the sent and inbox folders of the account resolve to ids,
        // because the sync service is given both. Otherwise, or without a context, nothing
        // happens.
        String sentFolderId = QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.SENT_ITEMS);
        String inboxFolderId = QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.INBOX);
        Context context = getContext();
        if (null != context
                && !TextUtils.isEmpty(sentFolderId)
                && !TextUtils.isEmpty(inboxFolderId)) {
            SyncItemsService.startSync(context, getAccount().getUuid(), sentFolderId, inboxFolderId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.se_message_details_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true only when the dialog opens. If a visible message is still processing, a
        // toast is shown and false is returned so other handlers still see the item.
        if (R.id.delete == item.getItemId()) {
            if (!isProcessingItemVisible(listView)) {
                showDeleteDialog();
                return true;
            } else {
                mActivity.showToast(getString(R.string.item_processing));
            }
        }

        return false;
    }

    /**
     * Both buttons delete every message matching the conversation selection and then close the
     * activity: positive moves them to deleted items, negative deletes them permanently. Neutral
     * and cancel change nothing.
     */
    private void showDeleteDialog() {
        DeleteMessagesDialog
                .newInstance(new AlertDialogClickListener() {
                    @Override
                    public void onPositiveClick() {
                        MessageControlService.deleteAllFromConversation(getContext(),
                                getAccount().getUuid(),
                                getSelectionString(),
                                DeleteType.MOVE_TO_DELETED_ITEMS);
                        mActivity.finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        MessageControlService.deleteAllFromConversation(getContext(),
                                getAccount().getUuid(),
                                getSelectionString(),
                                DeleteType.HARD_DELETE);
                        mActivity.finish();
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .show(mActivity.getSupportFragmentManager(), DialogType.DELETE_MESSAGE.name());
    }

    /**
     * Walks the positions the list reports as visible and stops at the first row whose detail view
     * is shown and still processing. Each row's tag is cast to MessageListItemBinder.
     */
    public boolean isProcessingItemVisible(ListView list) {
        int firstPos = list.getFirstVisiblePosition();
        int lastPos = list.getLastVisiblePosition();

        boolean result = false;

        for (int i = firstPos; i <= lastPos; i++) {
            View itemView = ThreadChatMessageListFragment.this.getViewByPosition(i, list);
            MessageListItemBinder tag = (MessageListItemBinder) itemView.getTag();

            MessageDetailsView messageDetailsView = tag.getView().messageDetailsView;

            if (null != messageDetailsView) {
                if (messageDetailsView.getVisibility() == View.VISIBLE
                        && messageDetailsView.isProcessing()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the on-screen child for visible positions; for example, with first visible position
     * 10 and 5 children, position 12 maps to child 2. Positions outside 10 to 14 are rendered
     * fresh by the adapter without a recycled view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void onPause() {
        // Visible detail views are paused before the fragment itself, and onResume likewise
        // resumes them before super.onResume.
        onPauseOpenedMessagesVisibleViews();
        super.onPause();
    }

    @Override
    public void onResume() {
        onResumeOpenedMessagesVisibleViews();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clears the cache directory of temporarily decrypted content off the main thread when
        // this screen is destroyed.
        FileUtil.deleteInBackground(new File[]{
                new File(SecureEmailApplication.getTempDecryptedContentCacheDir())
        });
        super.onDestroy();
    }

    private void onPauseOpenedMessagesVisibleViews() {
        onOpenedMessagesVisibleViews(true);
    }

    private void onResumeOpenedMessagesVisibleViews() {
        onOpenedMessagesVisibleViews(false);
    }

    /**
     * Only detail views that are currently visible get the pause or resume call; rows scrolled off
     * screen are not touched.
     */
    private void onOpenedMessagesVisibleViews(boolean isPause) {
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();

        for (int i = firstPos; i <= lastPos; i++) {
            View itemView = ThreadChatMessageListFragment.this.getViewByPosition(i, listView);
            MessageListItemBinder tag = (MessageListItemBinder) itemView.getTag();

            MessageDetailsView messageDetailsView = tag.getView().messageDetailsView;

            if (null != messageDetailsView) {
                if (messageDetailsView.getVisibility() == View.VISIBLE) {
                    if (isPause) {
                        messageDetailsView.onPause();
                    } else {
                        messageDetailsView.onResume();
                    }
                }
            }
        }
    }

    @Override
    protected String getCurrentSortOrderString() {
        // Orders by sentTime ascending, so the oldest message comes first and the newest last,
        // which the first-load selection in onLoadFinished relies on.
        return MessageColumns2.sentTime.name()
                + " " + SortOrder.ASC.name() + " ";
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = getSelectionString();
        String sortOrder = getCurrentSortOrderString();
        String[] selectionArgs;
        int limit;
        int offset;
        // Page window: a full reload starts at offset 0 and asks for at least 50 rows, or as many
        // as the adapter already holds, so 30 loaded rows give "0, 50" and 120 give "0, 120". A
        // next-page load with 120 rows gives "120, 50".
        if (id == LoaderId.MESSAGE_LIST.ordinal()) {
            limit = mAdapter.getItemCount() >= 50
                    ? mAdapter.getItemCount()
                    : 50;
            offset = 0;
        } else {
            limit = 50;
            offset = mAdapter.getItemCount();
        }
        // The window string is passed to CursorLoader as its third argument, the projection
        // position, with null selection arguments.
        selectionArgs = new String[]{offset + ", " + limit};
        messagesCount = 0;

        // Collapsed view: with more than two messages, say five, the selection keeps only rows
        // whose sentTime equals the minimum or maximum for the same filter. The thread level
        // becomes 5 and the page window is dropped.
        if (!isExpanded) {
            messagesCount = MailSyncDb.countConversationMessages(getContext(), mConversationId, getAccount().getId());
            if (messagesCount > 2) {
                selection += " AND (" +
                        MessageColumns2.sentTime.name() +
                        " = (SELECT MIN(" +
                        MessageColumns2.sentTime.name() +
                        ") FROM " +
                        Table.MESSAGE_PREVIEW +
                        " WHERE " +
                        selection +
                        " ) OR " +
                        MessageColumns2.sentTime.name() +
                        " = (SELECT MAX(" +
                        MessageColumns2.sentTime.name() +
                        ") FROM " +
                        Table.MESSAGE_PREVIEW +
                        " WHERE " +
                        selection +
                        " ))";

                selectionArgs = null;

            } else {
                // A thread of two or fewer messages has nothing to hide, so it is marked expanded
                // and loaded in full with thread level 0.
                isExpanded = true;
                messagesCount = 0;
            }
        }
        mAdapter.setThreadLevel(messagesCount);
        return new CursorLoader(mActivity, SecureEmailContentProvider.messagesListUri, selectionArgs,
                selection, null, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or closed cursor is ignored, and the adapter keeps its current data.
        if (data == null || data.isClosed()) {
            return;
        }

        //Handle empty case
        switch (LoaderId.values()[loader.getId()]) {

            case MESSAGE_LIST:
                // On the first empty result a sync starts behind a waiting message. A later empty
                // result shows the no-emails message instead, without syncing again.
                if (data.moveToFirst()) {
                    hideMessage();
                } else if (mSyncOnceIfEmpty) {
                    showMessage(getString(R.string.you_don_t_have_any_emails_yet), false);
                } else {
                    showMessage(getString(R.string.please_wait_syncing), true);
                    mSyncOnceIfEmpty = true;
                    onSync();
                }

                // Because rows are sorted oldest first, the last row is the newest message. Its
                // item id is added to the adapter's selection once, before the cursor is swapped
                // in.
                if (isOnload) {
                    if (data.moveToLast()) {
                        isOnload = false;
                        String selectedItemId = data
                                .getString(data.getColumnIndex(MessageColumns2.itemId.name()));

                        mAdapter.addSelectedId(selectedItemId);
                    }
                }

                mAdapter.swapCursor(data);
                break;

            case MESSAGE_LIST_ADD:
                // Next-page results are added after the rows already shown.
                mAdapter.appendCursor(data);
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    @Override
    public void onItemClick(MessageListItemBinder itemBinder) {
        // In action mode a click flips the row's selection, keyed by item id and received time.
        // Otherwise it only records that an item was clicked.
        if (isInActionMode()) {
            boolean isSelected = !mAdapter.isSelected(itemBinder.itemId, itemBinder.receivedTime);

            mAdapter.select(itemBinder.itemId, itemBinder.folderId, isSelected, itemBinder.receivedTime);
            onUpdateSelection();
        } else {
            // Set click item.
            mIsItemClick = true;
        }
    }

    @Override
    public boolean onItemLongClick(MessageListItemBinder itemBinder) {
        return true; // returning true means we handled the event
    }

    @Override
    public void onHeaderClicked(String sectionTag) {

    }

    @Override
    public void onThreadCountMessageClick() {
        // Tapping the thread count drops the first-and-last filter; refreshMessageList reloads
        // only while the fragment is resumed.
        isExpanded = true;
        refreshMessageList();
    }


    @Override
    protected void onSearch(String query) {

    }

    @Override
    protected ThreadedMessageAdapter getAdapter() {
        if (mAdapter == null) {
            // Built once with the account and its sent-items folder id, with this fragment as the
            // selection listener.
            mAdapter = new ThreadedMessageAdapter(mActivity,
                    null,
                    null,
                    getAccount(),
                    this,
                    QueryHelper.getFolderIdByStandard(getAccount(), StandardFolder.SENT_ITEMS), null, 0);
            mAdapter.setListener(this);
        }
        return mAdapter;
    }

    @Override
    protected void selectAll() {

    }

    @Override
    protected void sort(String sort) {

    }

    @Override
    protected void refreshMessageList() {
        // The reload is skipped when the fragment is not resumed, and exceptions from restarting
        // the loader are caught and ignored.
        if (isResumed()) {
            try {
                // Load the message list
                getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST.ordinal(),
                        mSearchArgs, this);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Called by the adapter when more rows are needed; the MESSAGE_LIST_ADD loader fetches the
     * next 50 after the current count.
     */
    @Override
    public void onGetNewItems() {

        try {
            // Load the next page of messages
            getLoaderManager().restartLoader(LoaderId.MESSAGE_LIST_ADD.ordinal(), mSearchArgs, this);
        } catch (Exception exception) {
        }
    }
}
