/*
 * Base fragment for a mailbox message list with pull-to-refresh, search, sorting, a status panel,
 * and a contextual action bar for bulk work on selected messages. Subclasses supply the adapter,
 * the base selection clause and the sync, search, refresh, select-all and sort behaviour. onCreate
 * starts and binds MessageControlService. Its MessageControlManager performs mark-read, delete and
 * move, and is null until the connection arrives. The adapter combines its selection with the
 * search clause into one selection string, which drives the selected-count query, the
 * single-message lookup and every bulk operation. Listeners are paired across the lifecycle: the
 * broadcast receiver across onResume/onPause, and the cache listener across
 * onViewCreated/onDestroy.
 */
package com.ixderia.secureemail.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.adapter.SelectableCursorAdapter;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.SortOrder;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.database.DBHelper;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.fragment.dialog.DeleteMessagesDialog;
import com.ixderia.secureemail.fragment.dialog.SelectFolderDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.MessageControlManager;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.StandardFolder;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A is the adapter type. Besides ExtraDataReceiver, it must also be a SelectableCursorAdapter,
 * because isInSelectionMode casts getAdapter() to that class.
 */
public abstract class MessageFragment<A extends MessageFragment.ExtraDataReceiver> extends ViewPagerFragment
        implements SEMainActivity.DrawerMotionListener {

    protected ListView listView;

    /**
     * Non-null exactly while the contextual bar is shown. Code that ends the mode clears this
     * field before calling finish().
     */
    protected ActionMode mActionMode;

    Account mAccount;

    BaseActivity mActivity;

    /**
     * Assigned in onServiceConnected and reset to null on disconnect, so callers check it before
     * use.
     */
    MessageControlManager mMessageControlManager;

    SwipeRefreshLayout mSwipeLayout;

    /**
     * Set when the compose button is tapped and reset in onResume. onDestroy reads it to leave an
     * expanded search view open when the user left only to compose.
     */
    boolean mIsItemClick;

    /**
     * Holds a copy of the adapter's checked map while the navigation drawer moves, so the
     * selection can be restored when the drawer closes.
     */
    private HashMap<String, String> mTempCheckSet = new HashMap<>();

    /**
     * Sort state starts as sentTime descending. mSortOrder is always "column DIRECTION " with a
     * trailing space, e.g. "sentTime DESC ".
     */
    private String mSortOrderName =
            DBHelper.Table.MessageColumns2.sentTime.name();

    private SortOrder mSortOrderDirection = SortOrder.DESC;

    private String mSortOrder =
            DBHelper.Table.MessageColumns2.sentTime.name() + " "
                    + SortOrder.DESC.name() + " ";

    protected Bundle mSearchArgs = new Bundle();

    /**
     * Latest text typed into the search view. Every selection built here passes it through
     * getSearchString.
     */
    String mSearchQuery;

    private RelativeLayout mMessageView;

    private ImageView mIcon;

    private TextView mTextMessage;

    private ProgressBar mProgressBar;

    /**
     * Read only in onViewCreated, so setShowToolbar must be called before the view is created to
     * take effect.
     */
    private boolean mShowToolbar = true;

    /**
     * Supplied by the host through setFabController. While it is null, initFab does nothing.
     */
    private FabHost mFabController;

    /**
     * Per-account cache of categories and contacts. It may be null, so the listener is only added
     * and removed when it exists.
     */
    private MailboxDataCache mController;

    private MenuItem mSearchView;

    /**
     * Written by getSelectedCountAsync on a computation thread and read by onActionItemClicked. A
     * value of zero makes every action item a no-op.
     */
    private int mSelectedMessagesCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started as well as bound, so it keeps running after onDestroy unbinds.
        // BIND_AUTO_CREATE creates it if it is not yet running.
        Intent intent = new Intent(getContext(), MessageControlService.class);
        getContext().startService(intent);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mActivity = (BaseActivity) getActivity();
        // Only the main activity has a drawer, so only there does this fragment hear drawer motion
        // to hide and restore the selection.
        if (mActivity instanceof SEMainActivity) {
            ((SEMainActivity)mActivity).setDrawerMotionListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_to_refresh_view_fab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The toolbar appears only inside SEMainActivity and only when mShowToolbar is still true.
        if (!(mActivity instanceof SEMainActivity))
            toolbar.setVisibility(View.GONE);
        else if (mShowToolbar){
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        mAccount = mActivity.getAccount();

        // Without an account nothing here can work, so the activity closes and the rest of view
        // setup is skipped.
        if (mActivity.getAccount() == null) {
            mActivity.finish();
            return;
        }

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_view);

        UiUtils.applyColorScheme(mSwipeLayout);

        mSwipeLayout.setOnRefreshListener(mRefreshListener);

        mMessageView = (RelativeLayout) view.findViewById(R.id.message_view);
        mIcon = (ImageView) mMessageView.findViewById(R.id.icon);
        mProgressBar = (ProgressBar) mMessageView.findViewById(R.id.progressBar);
        mTextMessage = (TextView) mMessageView.findViewById(R.id.message_text);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        // The scrolling cache is turned off and fast scroll is turned on for long mailbox lists.
        listView.setScrollingCacheEnabled(false);

        mController = MailboxDataCache.getInstance(mAccount);
        if (mController != null)
            mController.addListener(mExtraDataListener);

        // The compose button is configured before the adapter is attached. It stays untouched
        // unless a FabHost was supplied first.
        initFab();

        listView.setAdapter(getAdapter());
    }

    /**
     * The fragment calls this every time it needs the adapter instead of keeping a reference.
     */
    protected abstract A getAdapter();

    /**
     * Base WHERE clause for this list. The adapter merges it with the search clause in
     * getSelectionQuery and getSelectedMessagesCount.
     */
    protected abstract String getSelectionString();

    /**
     * Invoked by the pull-to-refresh gesture.
     */
    protected abstract void onSync();

    /**
     * Invoked on every keystroke in the search view, after mSearchQuery has been updated.
     */
    protected abstract void onSearch(String query);

    /**
     * Called from onResume and whenever the items-changed broadcast arrives.
     */
    protected abstract void refreshMessageList();

    protected abstract void selectAll();

    /**
     * Receives a MessageColumns2 name from the sort menu. buildSortOrderString turns it into an
     * ORDER BY fragment that toggles direction on repeat.
     */
    protected abstract void sort(String column);


    /**
     * Keeps the action bar in step with the adapter. It starts the bar when a selection appears,
     * refreshes its title and menu while one exists, and ends it when nothing is selected. The
     * field is cleared before finish() so isInActionMode already reports false while the finishing
     * callback clears the adapter selection.
     */
    public void onUpdateSelection() {
        if (isInSelectionMode()) {
            if (mActionMode == null) {
                // getActivity() is null once the fragment is detached. In that case no action mode
                // is started.
                if (getActivity() != null)
                    mActionMode = getActivity().startActionMode(new ActionBarCallBack());
            } else {
                mActionMode.invalidate();
            }
        } else {
            if (mActionMode != null) {
                ActionMode tempActionMode = (mActionMode);
                mActionMode = null;
                tempActionMode.finish();
            }
        }
    }

    /**
     * One-shot 2000 ms timer. onPrepareActionMode starts it and cancels it when the count arrives.
     * If counting takes longer than two seconds, the bar shows a waiting title instead.
     */
    private CountDownTimer mCountMessageTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (mActionMode != null)
                mActionMode.setTitle(R.string.messages_count_waiting_message);
        }
    };


    /**
     * Handles the contextual action bar: inflates its menu, adjusts item visibility to the
     * selection, runs the chosen bulk action, and clears the adapter selection when the bar
     * closes.
     */
    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = true;

            // The count comes from the last async count. Until that has arrived, or if it was
            // zero, no action runs and false is returned.
            if (mSelectedMessagesCount > 0) {
                String selectedMessageId = null;
                String selection = getAdapter().getSelectionQuery(getSelectionString(), getSearchString(mSearchQuery));

                // Reply, reply-all and forward need one message id. With several selected the id
                // stays null, but those items are hidden in that case.
                if (mSelectedMessagesCount == 1) {
                    selectedMessageId = getSingleSelectedMessageId();
                }
                // When the manager reports a non-empty message for a running operation on this
                // account, the message is toasted and the bar stays open so the user can retry.
                if (getMessageControlManager() != null) {
                    String resultMessage = getMessageControlManager().isOngoingOperationForAccount(mAccount.getId());
                    if (!StringUtils.isNullOrEmpty(resultMessage)) {
                        if (mActivity != null) {
                            mActivity.showToast(resultMessage);
                        }
                        return false;
                    }
                }

                switch (menuItem.getItemId()) {
                    case R.id.reply:
                        SEMessageComposeHTML.reply(mActivity, mActivity.getAccount(), selectedMessageId);
                        break;
                    case R.id.reply_all:
                        SEMessageComposeHTML.replyAll(mActivity, mActivity.getAccount(), selectedMessageId);
                        break;
                    case R.id.deleteButton:
                        showDeleteMessagesDialog(selection);
                        break;
                    case R.id.forward:
                        SEMessageComposeHTML.forward(mActivity, mActivity.getAccount(), selectedMessageId);
                        break;
                    case R.id.markAsUnreadButton:
                        MessageControlManager controlManager = getMessageControlManager();
                        if (controlManager != null)
                            controlManager.markAsUnread(mAccount, selection);
                        break;
                    case R.id.markAsReadButton:
                        MessageControlManager readControlManager = getMessageControlManager();
                        if (readControlManager != null) {
                            readControlManager.markAsRead(mAccount, selection);
                        }
                        break;
                    case R.id.moveButton:
                        SelectFolderDialog.select((BaseActivity) getActivity(), mAccount, getMessageControlManager(), selection);
                        break;
                    // Unknown items return false without finishing the mode, so the selection
                    // survives.
                    default:
                        return false;
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the adapter
                // selection after any handled action.
                actionMode.finish();
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
            mode.setCustomView(null);
            return true;
        }

        /**
         * Menu changes are made later, in the subscription callback on the main thread, and this
         * method returns false. Example: one unread message gives the title "1", shows markAsRead
         * and forward_reply, and hides markAsUnread. Three messages hide forward_reply and show
         * both mark items. A count of zero changes only the title.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (isInSelectionMode()) {
                mCountMessageTimer.start();
                getSelectedCountAsync().subscribe(count -> {
                    mCountMessageTimer.cancel();
                    mode.setTitle(String.valueOf(count));

                    if (count == 1) {
                        String messageId = getSingleSelectedMessageId();
                        // Read state is looked up directly for the single selected id so that only
                        // the applicable mark action is offered.
                        boolean isRead = MailSyncDb.isItemRead(mAccount, messageId);
                        if (isRead) {
                            menu.findItem(R.id.markAsReadButton).setVisible(false);
                            menu.findItem(R.id.markAsUnreadButton).setVisible(true);
                        } else {
                            menu.findItem(R.id.markAsReadButton).setVisible(true);
                            menu.findItem(R.id.markAsUnreadButton).setVisible(false);
                        }
                        menu.findItem(R.id.forward_reply).setVisible(true);

                    } else if (count > 1) {

                        menu.findItem(R.id.forward_reply).setVisible(false);
                        menu.findItem(R.id.markAsReadButton).setVisible(true);
                        menu.findItem(R.id.markAsUnreadButton).setVisible(true);
                    }
                });
            } else {
                // Nothing is selected any more, so the bar closes itself.
                mode.finish();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode args) {
            // Any way the bar closes, the checked state is dropped here. This is why drawer
            // handling copies the checked map before finishing the mode.
            getAdapter().clearSelection();
        }
    }

    /**
     * The count runs lazily on a computation thread each time the Observable is subscribed, and
     * the result is delivered on the main thread. As a side effect it stores the count in
     * mSelectedMessagesCount for onActionItemClicked.
     */
    private Observable<Integer> getSelectedCountAsync() {
        return Observable.fromCallable(() -> {
            mSelectedMessagesCount = getAdapter().getSelectedMessagesCount(getSelectionString(), getSearchString(mSearchQuery));
            return mSelectedMessagesCount;
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Repeating the current column flips the direction, and a new column starts with its default
     * from getFirstState. Example: from "sentTime DESC ", passing sentTime gives "sentTime ASC ";
     * passing subject instead gives "subject ASC ".
     */
    protected String buildSortOrderString(String column) {

        if (mSortOrderName.equals(column)) {
            switch (mSortOrderDirection) {
                case ASC:
                    mSortOrderDirection = SortOrder.DESC;
                    break;

                case DESC:
                    mSortOrderDirection = SortOrder.ASC;
                    break;
            }
        } else {
            mSortOrderName = column;
            mSortOrderDirection = getFirstState(mSortOrderName);
        }

        mSortOrder = mSortOrderName + " " + mSortOrderDirection.name() + " ";

        return mSortOrder;
    }

    protected String getCurrentSortOrderString() {
        return mSortOrder;
    }

    protected String getCurrentSortColumn() {
        return mSortOrderName;
    }

    protected SortOrder getCurrentSortDirection() {
        return mSortOrderDirection;
    }

    private SortOrder getFirstState(String column) {
        // valueOf throws IllegalArgumentException for any string that is not a MessageColumns2
        // constant name. Text columns and isRead start ascending; dates, attachment counts and any
        // other column start descending.
        switch (DBHelper.Table.MessageColumns2.valueOf(column)) {
            case subject:
            case preview:
            case fromRecipient:
            case isRead:
                return SortOrder.ASC;

            default:
                return SortOrder.DESC;
        }
    }

    public boolean isInActionMode() {
        return mActionMode != null;
    }

    public void setShowToolbar(boolean show) {
        this.mShowToolbar = show;
    }

    /**
     * When the checked map is empty, the selection is expressed only through the adapter's
     * selection query, so the first matching row of the preview table supplies the itemId.
     * Otherwise the first key of the checked map is used, which is only well defined when exactly
     * one entry exists. The cursor is closed in finally even if reading fails.
     */
    private String getSingleSelectedMessageId() {
        String messageId = null;
        if (getAdapter().getCheckedSet().isEmpty()) {

            Cursor cursor = getContext().getContentResolver().query(
                    SecureEmailContentProvider.messagePreviewUri,
                    new String[]{DBHelper.Table.MessageColumns2.itemId.name()},
                    getAdapter().getSelectionQuery(getSelectionString(), getSearchString(mSearchQuery)), null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext())
                        messageId = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } else {
            messageId = getAdapter().getCheckedSet().keySet().toArray(
                    new String[getAdapter().getCheckedSet().size()])[0];
        }
        return messageId;
    }

    /**
     * Throws ClassCastException if the subclass adapter is not a SelectableCursorAdapter.
     */
    private boolean isInSelectionMode() {
        SelectableCursorAdapter adapter = (SelectableCursorAdapter) getAdapter();
        return adapter.isAnySelected();
    }

    /**
     * Outside the main activity the menu is left as is. Inside it, list items such as search, sort
     * and select-all are shown, and compose-screen items are hidden. The search view is re-wired,
     * and collapsed, each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mActivity instanceof SEMainActivity) {
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.set_sort).setVisible(true);

            menu.findItem(R.id.send).setVisible(false);
            menu.findItem(R.id.select_all).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(false);
            menu.findItem(R.id.switch_settings).setVisible(false);
            menu.findItem(R.id.add_attachment).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);

            configureMessageSearchView(menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Consumed without action, because the expandable search view handles its own input.
            case R.id.search:
                break;
            case R.id.set_sort_date:
                sort(DBHelper.Table.MessageColumns2.sentTime.name());
                break;
            case R.id.set_sort_arrival:
                sort(DBHelper.Table.MessageColumns2.receivedTime.name());
                break;
            case R.id.set_sort_subject:
                sort(DBHelper.Table.MessageColumns2.subject.name());
                break;
            case R.id.set_sort_sender:
                sort(DBHelper.Table.MessageColumns2.fromRecipient.name());
                break;
            case R.id.set_sort_unread:
                sort(DBHelper.Table.MessageColumns2.isRead.name());
                break;
            case R.id.set_sort_attach:
                sort(DBHelper.Table.MessageColumns2.attachmentsCount.name());
                break;
            case R.id.select_all:
                selectAll();
                break;
            default:
                // Unhandled items fall through to the base class, and its answer becomes the
                // return value.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Submitting only hides the keyboard. Filtering happens on each text change, which stores the
     * query first so selections built afterwards include it.
     */
    private void configureMessageSearchView(Menu menu) {
        mSearchView = menu.findItem(R.id.search);
        mSearchView.collapseActionView();

        SearchView messageSearchView = (SearchView) mSearchView.getActionView();
        messageSearchView.setIconifiedByDefault(true);
        messageSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                KeyboardUtils.hideKeyboard(getActivity());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchQuery = newText;
                onSearch(newText);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Options are enabled here rather than in onCreate, so the menu callbacks run once the
        // fragment is resumed.
        setHasOptionsMenu(true);

        mIsItemClick = false;

        // Listens for the local items-changed event. The list is refreshed right away too, so
        // changes made while paused are shown.
        IntentFilter intentFilter = new IntentFilter(AppEvent.SECUREEMAIL_ITEMS_CHANGED.name());
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMessageReceiver, intentFilter);
        refreshMessageList();
    }

    @Override
    public void onPause() {
        // Must mirror the registration in onResume. The spinner is also stopped so it does not
        // stay on after returning.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        mSwipeLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unbinding happens whether or not a connection was made. Failures are logged and not
        // rethrown, so teardown continues.
        try {
            // Unbinding happens whether or not a connection was made. Failures are logged and not
            // rethrown, so teardown continues.
            getContext().unbindService(mServiceConnection);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        if (mController != null)
            mController.removeListener(mExtraDataListener);

        // The search view is collapsed unless the fragment is going away because the compose
        // button was tapped.
        if (mSearchView != null && mSearchView.isActionViewExpanded() && !mIsItemClick)
            mSearchView.collapseActionView();

        super.onDestroy();
    }

    /**
     * Returns null before the service connects and after it disconnects.
     */
    public MessageControlManager getMessageControlManager() {
        return mMessageControlManager;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * The target folder is derived from the selection. Inside the deleted-items folder, the only
     * choice is a confirmed hard delete. Elsewhere, the positive button moves items to deleted
     * items, the negative button deletes permanently, and neutral or cancel do nothing. The
     * manager is checked at click time, not when the dialog is built.
     */
    protected void showDeleteMessagesDialog(String selection) {
        final String folderId = QueryHelper.getDistinctFolderId(selection);
        StandardFolder standardFolder = QueryHelper.getStandardFolder(mAccount.getId(), folderId);

        DialogFragment dialog;
        if (StandardFolder.DELETED_ITEMS.equals(standardFolder)) {
            dialog = YesNoDialog.newInstance(R.string.delete_message, R.string.selected_messages_will_be_deleted_continue_)
                    .onPositiveClick(() -> {
                        if (getMessageControlManager() != null) {
                            getMessageControlManager().deleteItems(mAccount, selection, DeleteType.HARD_DELETE);
                        }
                    });
        } else
            dialog = DeleteMessagesDialog.newInstance(new AlertDialogClickListener() {

                @Override
                public void onPositiveClick() {
                    if (getMessageControlManager() != null) {
                        getMessageControlManager().deleteItems(mAccount, selection, DeleteType.MOVE_TO_DELETED_ITEMS);
                    }
                }

                @Override
                public void onNeutralClick() {

                }

                @Override
                public void onNegativeClick() {
                    if (getMessageControlManager() != null) {
                        getMessageControlManager().deleteItems(mAccount, selection, DeleteType.HARD_DELETE);
                    }
                }

                @Override
                public void onCancel() {
                }
            });

        mActivity.showDialog(dialog, DialogType.DELETE_MESSAGE.name());
    }

    /**
     * Drafts reopen in the composer. All other messages open the details screen with their folder
     * and the account's UUID.
     */
    protected void onOpenMessage(MessageListItemBinder messageItem) {
        if (messageItem.draft) {
            SEMessageComposeHTML.openDraft(getActivity(), mAccount, messageItem.itemId);
        } else {
            SEMessageDetails.openDetails(mActivity, messageItem.itemId, messageItem.folderId, mActivity.getAccount().getUuid());

        }
    }

    //receivers
    private MailboxDataCache.DataListener mExtraDataListener = new MailboxDataCache.DataListener() {

        // Each update replaces the adapter's lookup data and then redraws the list. Updates are
        // skipped when no adapter is available.
        @Override
        public void onCategoriesUpdated(Map<Integer, JwsCategory> map) {
            if (getAdapter() != null) {
                getAdapter().updateCategories(map);
                getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onContactsUpdated(Map<String, Pair<String, String>> map) {
            if (getAdapter() != null) {
                getAdapter().updateEmails(map);
                getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onAllDataUpdated(Map<Integer, JwsCategory> dataCategory,
                                     Map<String, Pair<String, String>> dataContact) {
            if (getAdapter() != null) {
                getAdapter().updateCategories(dataCategory);
                getAdapter().updateEmails(dataContact);
                getAdapter().notifyDataSetChanged();
            }
        }

        // The cache reports missing permissions, and the fragment asks the activity to request all
        // of them again.
        @Override
        public void onPermissionDenied() {
            PermissionUtils.requestAllPermissions(getActivity());
        }
    };

    /**
     * Holds the binder's manager only while the connection lasts. The binder is cast to
     * MessageControlBinder, so binding any other service here would fail.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            mMessageControlManager = ((MessageControlService.MessageControlBinder) binder).getMessageControlManager();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mMessageControlManager = null;
        }
    };

    /**
     * An items-changed event ends any pull-to-refresh spinner and reloads the list from the
     * database.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mSwipeLayout.setRefreshing(false);
            refreshMessageList();
        }
    };

    /**
     * The panel shows either the icon or the progress bar, never both, next to the given text.
     */
    protected void showMessage(final String text, final boolean showProgress) {
        mMessageView.setVisibility(View.VISIBLE);
        mIcon.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mTextMessage.setText(text);
    }

    protected void hideMessage() {
        mMessageView.setVisibility(View.GONE);
    }

    /**
     * The adapter selection is copied first, because finishing the mode clears it through
     * onDestroyActionMode. The field is nulled before finish() for the same reason as in
     * onUpdateSelection.
     */
    @Override
    public void onDrawerMotionStarted() {
        if (mActionMode != null && !isDetached()) {
            mTempCheckSet.putAll(getAdapter().getCheckedSet());
            ActionMode tempActionMode = (mActionMode);
            mActionMode = null;
            tempActionMode.finish();
        }

    }

    /**
     * Puts the saved entries back into the adapter's live checked map, redraws, and lets
     * onUpdateSelection restart the action bar. The copy is then emptied so a later close does not
     * restore it again.
     */
    @Override
    public void onDrawerClosed() {
        if (mTempCheckSet.size() > 0 && !isDetached()) {
            getAdapter().getCheckedSet().putAll(mTempCheckSet);
            getAdapter().notifyDataSetChanged();
            onUpdateSelection();
            mTempCheckSet.clear();
        }
    }

    /**
     * The search clause is built from the query and the adapter's current categories.
     */
    protected String getSearchString(String searchQuery) {
        return MailSyncDb.buildSearchClause(searchQuery, getAdapter().getCategories());
    }

    /**
     * Sets this page's icon and compose handler on the host's button and makes it visible. A tap
     * also sets mIsItemClick so onDestroy keeps the search view as it was.
     */
    protected void initFab() {
        if (mFabController != null) {
            mFabController.setFabActionIcon(UiUtils.getThemeDrawable(getContext(), R.attr.iconFabCompose));
            mFabController.setFabClickListener(v -> {
                SEMessageComposeHTML.compose(mActivity, mAccount);
                mIsItemClick = true;
            });
            mFabController.setFabVisibility(View.VISIBLE);
        }
    }

    public void setFabController(FabHost controller) {
        this.mFabController = controller;
    }

    /**
     * Re-applies the compose button setup each time this page becomes the selected page, as long
     * as the fragment still has a context.
     */
    @Override
    public void onPageSelected() {
        if (!isDetached() && getContext() != null) {
            initFab();
        }
    }

    /**
     * Pull-to-refresh only starts a sync. The spinner is stopped by the items-changed receiver or
     * in onPause.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = () -> {
        onSync();
    };

    /**
     * Contract the list adapter must meet. It holds the lookup data pushed from the cache, the
     * checked-item map, and the SQL built from the current selection and search clause.
     */
    public interface ExtraDataReceiver extends ListAdapter {
        void notifyDataSetChanged();

        void clearSelection();

        void updateCategories(Map<Integer, JwsCategory> categories);

        void updateEmails(Map<String, Pair<String, String>> emails);

        /**
         * Returns the live map, not a copy. onDrawerClosed writes into it, and its keys are
         * treated as message item ids.
         */
        HashMap<String, String> getCheckedSet();

        Map<Integer, JwsCategory> getCategories();

        /**
         * Counts the selected rows that match the base selection and the search clause. It is
         * called off the main thread.
         */
        int getSelectedMessagesCount(String selection, String searchClause);

        /**
         * Builds the selection string used for bulk operations, for looking up a single selected
         * id, and for finding the folder behind a delete.
         */
        String getSelectionQuery(String selection, String searchClause);
    }
}
