/*
 * Shows the current account's mail folders in a searchable, pull-to-refresh list that a
 * CursorLoader fills from the folder content provider. The loader's selection keeps only rows for
 * the account's id and leaves out the contacts standard folder. A search query restarts the same
 * loader with a LIKE filter on the folder name. Tapping a row opens the folder through the host
 * activity, a long press offers refresh, clear and delete, and the floating button creates a
 * folder, each through a service. A local folders-changed broadcast, registered only while the
 * fragment is resumed, reloads the list, and an empty unfiltered result starts one server sync
 * before the empty state appears.
 */
package com.ixderia.secureemail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.FolderCursorAdapter;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.LoaderId;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.fragment.dialog.CreateFolderDialog;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.FoldersService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.IconifiedPopupMenu;
import com.independentsoft.exchange.StandardFolder;

public class SEFolderListFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mListView;
    private FolderCursorAdapter mAdapter;
    private RelativeLayout mMessageView;
    private ImageView mIcon;
    private ProgressBar mProgressBar;
    private TextView mTextMessage;

    /**
     * Search text from the most recent loader args; a load started with null args keeps the
     * previous value, so the empty-state checks still see it.
     */
    private String mSearchTemplate;
    SwipeRefreshLayout mSwipeLayout;
    private MenuItem mSearchView;
    /**
     * Set by a row tap so that onPause collapses the search view when the user leaves to open a
     * folder; cleared once it has collapsed.
     */
    private boolean mIsItemClick;
    private SEMainActivity mActivity;
    private FabHost mFabController;
    private Account mAccount;

    /**
     * The FAB host is stored in a field rather than in the arguments bundle, so a fragment the
     * framework rebuilds with its no-arg constructor has a null controller and initFab does
     * nothing.
     */
    public static SEFolderListFragment newInstance(FabHost fabHost) {

        Bundle args = new Bundle();
        SEFolderListFragment fragment = new SEFolderListFragment();
        fragment.setArguments(args);
        fragment.setFabController(fabHost);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be SEMainActivity, since this cast would otherwise throw; the account is
        // read once here and used by every later service call and query.
        mActivity = (SEMainActivity) getActivity();
        mAccount = mActivity.getAccount();
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_to_refresh_view_fab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_view);
        UiUtils.applyColorScheme(mSwipeLayout);
        // Pull-to-refresh starts a folder sync; the spinner stops only when mFolderReceiver gets
        // the folders-changed broadcast.
        mSwipeLayout.setOnRefreshListener(() -> SyncFoldersService.startSync(mActivity, mAccount.getUuid()));
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mListView.setLongClickable(true);
        mListView.setFastScrollEnabled(true);
        mListView.setScrollingCacheEnabled(false);
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            FolderCursorAdapter.FolderViewHolder holder = (FolderCursorAdapter.FolderViewHolder) itemView.getTag();
            if (holder != null) {
                onOpenFolder(holder);
            }
            // Flagged even when the row has no holder tag, so onPause may still collapse the
            // search view.
            mIsItemClick = true;
        });
        mListView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            FolderCursorAdapter.FolderViewHolder holder = (FolderCursorAdapter.FolderViewHolder) itemView.getTag();
            if (holder != null) {
                showPopup(itemView, holder.folderId);
            }
            // Returning true consumes the long press so no click is delivered after the popup
            // opens.
            return true;
        });
        mListView.setSaveEnabled(true);

        mMessageView = (RelativeLayout) view.findViewById(R.id.message_view);
        mIcon = (ImageView) mMessageView.findViewById(R.id.icon);
        mProgressBar = (ProgressBar) mMessageView.findViewById(R.id.progressBar);
        mTextMessage = (TextView) mMessageView.findViewById(R.id.message_text);
        initializeAdapter();
        initFab();
        // Without an account the activity is closed and no loader starts; onCreateLoader also
        // guards this case.
        if (mAccount == null) {
            mActivity.finish();
        } else {
            if (mAdapter == null) {
                initializeAdapter();
            }
            // Null args means the first load has no name filter; the id is an enum ordinal that
            // onLoadFinished maps back through LoaderId.values().
            getLoaderManager().restartLoader(LoaderId.FOLDER_LIST.ordinal(), null, this);
        }
    }

    private void showPopup(View v, final String folderId) {
        IconifiedPopupMenu popupMenu = new IconifiedPopupMenu(mActivity, v, true, false);
        popupMenu.inflate(R.menu.se_folder_context);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Unknown menu ids return false so the popup does not treat them as handled.
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.refresh_folder:
                    SyncItemsService.startSync(mActivity, mAccount.getUuid(), folderId);
                    break;
                case R.id.clear_local_folder:
                    showClearDialog(folderId);
                    break;
                case R.id.delete_folder:
                    onDeleteFolder(folderId);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        });
        popupMenu.show();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(AppEvent.SECUREEMAIL_FOLDERS_CHANGED.name());
        // Registered here and removed in onPause, so folder changes only reload the list while the
        // fragment is in the foreground.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mFolderReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mFolderReceiver);
        // The search view collapses only when leaving through a folder tap or when the drawer's
        // last item is no longer the folders section; otherwise the query stays open across the
        // pause.
        if (mSearchView != null && mSearchView.isActionViewExpanded() &&
                (mIsItemClick
                || ((SEMainActivity) getActivity()).mLastItem.type != DrawerModel.DrawerItemType.FOLDERS)
                ) {
            mSearchView.collapseActionView();
            mIsItemClick = false;
        }
        super.onPause();
    }

    private void initializeAdapter() {
        // Starts with a null cursor; rows appear only after onLoadFinished swaps in the loaded
        // cursor.
        mAdapter = new FolderCursorAdapter(mActivity, null, false);
        mListView.setAdapter(mAdapter);
    }

    private void showClearDialog(final String folderId) {
        NewAlertDialog dialog = YesNoDialog.newInstance(R.string.clear_folder_title, R.string.clear_folder_message)
                .onPositiveClick(() -> MessageControlService.deleteAll(mActivity, mAccount.getUuid(), folderId));
        mActivity.showDialog(dialog, DialogType.CLEAR_FOLDER.name());
    }

    private void onDeleteFolder(final String folderId) {
        NewAlertDialog dialog = YesNoDialog.newInstance(R.string.delete_folder_title, R.string.delete_folder_message)
                .onPositiveClick(() -> FoldersService.delete(mActivity, mAccount.getUuid(), folderId));
        mActivity.showDialog(dialog, DialogType.DELETE_FOLDER.name());
    }

    private void onOpenFolder(FolderCursorAdapter.FolderViewHolder selectedHolder) {
        // Opening relies on the values the adapter stored in the row's view holder: display name,
        // folder id and standard folder name.
        mActivity.onShowFolder(selectedHolder.name, selectedHolder.folderId, selectedHolder.standardFolderName);
    }

    private void onNewFolder() {
        // The dialog passes the entered name straight to the create request for this account.
        CreateFolderDialog instance = CreateFolderDialog.getInstance(name -> FoldersService.create(mActivity, mAccount.getUuid(), name));
        mActivity.showDialog(instance, DialogType.CREATE_FOLDER.name());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The toolbar menu is shared with other screens, so only search is left visible here and
        // the other actions are hidden.
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        configureFolderSearchView(menu);
        super.onPrepareOptionsMenu(menu);
    }

    private void configureFolderSearchView(Menu menu) {
        mSearchView = menu.findItem(R.id.search);
        // Collapsed each time the menu is prepared, so a fresh menu never opens with a stale
        // expanded query.
        mSearchView.collapseActionView();
        SearchView searchView = (SearchView) mSearchView.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.folder_list_filter_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                KeyboardUtils.hideKeyboard(getActivity());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchTemplate) {
                // Each text change restarts the loader with the new template; an empty string
                // still yields args and a LIKE '%%' filter, which matches every non-null name.
                Bundle bundle = new Bundle();
                bundle.putString(ExtraKey.SEARCH_TEMPLATE.name(), searchTemplate);
                getLoaderManager().restartLoader(LoaderId.FOLDER_LIST.ordinal(), bundle, SEFolderListFragment.this);
                return true;
            }
        });
    }

    /**
     * Last args given to onCreateLoader, reused by mFolderReceiver so that a reload after a sync
     * keeps the current search filter.
     */
    Bundle searchArgs;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (mAccount == null) {
            AppLogger.writeLog("SEFolderListFragment", "account in loader is null");
            // A null loader is returned for a missing account instead of a query with no user id.
            return null;
        }
        searchArgs = args;
        // For account id 5 this builds FOLDER.userId = 5 AND FOLDER.standardFolderName <>
        // 'CONTACTS', with sqlEscapeString adding the quotes around the value.
        String selection = DatabaseContract.Tables.Table.FOLDER.name() + "." + DatabaseContract.Tables.FolderColumn.userId.name() +
                " = " + String.valueOf(mAccount.getId()) + " AND " + " " +
                DatabaseContract.Tables.Table.FOLDER.name() + "." + DatabaseContract.Tables.FolderColumn.standardFolderName.name() +
                " <> " + DatabaseUtils.sqlEscapeString(StandardFolder.CONTACTS.name());
        if (args != null) {
            mSearchTemplate = args.getString(ExtraKey.SEARCH_TEMPLATE.name());
            // A template of in becomes '%in%'; the escaping doubles single quotes, but % and _
            // typed by the user still act as LIKE wildcards.
            String templateWildcard = DatabaseUtils.sqlEscapeString("%" + mSearchTemplate + "%");
            selection += " AND " + DatabaseContract.Tables.Table.FOLDER.name() + "." + DatabaseContract.Tables.FolderColumn.name.name() + " LIKE " + templateWildcard;
        }
        return new CursorLoader(mActivity, SecureEmailContentProvider.folderListUri, null, selection, null, null);
    }

    /**
     * Guards against a sync loop: the first empty unfiltered load sets it and syncs, the reload
     * after that sync shows the empty state, and any load that reaches the end of the case clears
     * it.
     */
    private boolean mSyncOnceIfEmpty = false;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (LoaderId.values()[loader.getId()]) {
            case FOLDER_LIST:
                // Empty result: sync folders from the server once before showing the empty state
                if (!cursor.moveToFirst() && !mSyncOnceIfEmpty && StringUtils.isNullOrEmpty(mSearchTemplate)) {
                    mMessageView.setVisibility(View.VISIBLE);
                    mIcon.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTextMessage.setText(getString(R.string.please_wait_syncing));
                    mSyncOnceIfEmpty = true;
                    SyncFoldersService.startSync(mActivity, mAccount.getUuid());
                    // Breaking here skips swapCursor, so the adapter keeps its previous cursor
                    // while the sync runs.
                    break;
                } else if (!cursor.moveToFirst()) {
                    mMessageView.setVisibility(View.VISIBLE);
                    mIcon.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    if (!StringUtils.isNullOrEmpty(mSearchTemplate)) {
                        // The not-found text has the template appended directly, so the string
                        // resource must supply any separator.
                        mTextMessage.setText(getString(R.string.cannot_find_folders_for_template) + mSearchTemplate);
                    } else {
                        mTextMessage.setText("");
                    }
                } else {
                    mMessageView.setVisibility(View.GONE);
                }
                // Cleared after a result is shown, so a later empty unfiltered load may sync once
                // again.
                mSyncOnceIfEmpty = false;
                mAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private BroadcastReceiver mFolderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the reload while detached, when the view and loader manager may not be usable.
            if (!isDetached()) {
                // Ends the pull-to-refresh spinner for every folders-changed event, whichever
                // request caused it.
                mSwipeLayout.setRefreshing(false);
                getLoaderManager().restartLoader(LoaderId.FOLDER_LIST.ordinal(), searchArgs, SEFolderListFragment.this);
            }
        }
    };


    private void initFab() {
        // With no controller, which is the case for a fragment rebuilt by the framework, the FAB
        // is neither shown nor wired to create a folder.
        if (mFabController != null) {
            mFabController.setFabVisibility(View.VISIBLE);
            mFabController.setFabClickListener(v -> {
                onNewFolder();
            });
            // The add icon comes from a theme attribute, so it follows the current app theme.
            mFabController.setFabActionIcon(UiUtils.getThemeDrawable(getContext(), R.attr.iconFabAdd));
        }
    }

    private void setFabController(FabHost fabController) {
        mFabController = fabController;
    }
}
