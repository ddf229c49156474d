/*
 * Shows an account's folders as a checkable, optionally drag-sortable list and keeps it current
 * while the screen is in front. onCreate resolves the account from the intent extra and builds the
 * adapter from subclass hooks. Each onResume, and each folders-changed local broadcast, restarts
 * the folder loader. That loader queries the provider for the account's folders, hands the cursor
 * to the adapter, and then posts a message so the checked-count label is refreshed on the main
 * thread.
 */
package com.ixderia.secureemail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.FolderSelectAdapter;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.constant.ListType;
import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.view.helper.SimpleItemTouchHelperCallback;

import java.util.List;

public abstract class AbstractFoldersSelectorActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, FolderSelectAdapter.FolderInteractionListener {
    /**
     * Message code the handler uses to refresh the checked-count label.
     */
    private static final int FOLDERS_COUNT = 1;

    TextView mFoldersCount;

    IntentFilter mFolderFilter = new IntentFilter(AppEvent.SECUREEMAIL_FOLDERS_CHANGED.name());
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Bound to the main looper, so the label update always runs on the UI thread. It reads the
     * adapter's count only after onLoadFinished has loaded the folders.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOLDERS_COUNT:
                    mFoldersCount.setText(String.valueOf(mAdapter.getCheckedCount()));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    FolderSelectAdapter mAdapter;

    /**
     * Uses the same loader id as onResume, so a folders-changed event replaces the running load
     * instead of starting a second one.
     */
    BroadcastReceiver mFoldersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(ListType.FOLDER_LIST.ordinal(), null, AbstractFoldersSelectorActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders_to_display);

        mFoldersCount = (TextView) findViewById(R.id.folders_count);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        // The account must be set here because onCreateLoader later reads getAccount().getId() to
        // build its query.
        setAccountOrFinish(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // getCheckField and supportsSorting are called during this onCreate, so subclass
        // implementations cannot rely on state the subclass sets up after calling super.onCreate.
        mAdapter = new FolderSelectAdapter(AbstractFoldersSelectorActivity.this, getCheckField(), supportsSorting());
        recyclerView.setAdapter(mAdapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        // The helper owns drag and swipe gestures on the list; onStartDrag forwards the adapter's
        // drag requests to it.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        setHomeButtonEnabled(true);
        ((TextView) findViewById(R.id.title)).setText(getTitle());
        ((TextView) findViewById(R.id.info)).setText(getInfoMessage());
    }

    @Override
    public void onStartDrag(FolderSelectAdapter.FolderViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public abstract String getCheckField();

    protected abstract int getInfoMessage();

    public abstract List<String> getPermanentStandardFolders();

    public abstract boolean supportsSorting();

    public abstract boolean includeContactsFolder();

    public FolderSelectAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are missed. The restart below reloads the list on every return to make up for
        // that.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFoldersChangedReceiver, mFolderFilter);
        getSupportLoaderManager().restartLoader(ListType.FOLDER_LIST.ordinal(), null, this);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFoldersChangedReceiver);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "";
        // Builds a literal WHERE clause with no selection args. For account id 5 it reads
        // "FOLDER.userId = 5", so only that account's rows are returned.
        selection += DatabaseContract.Tables.Table.FOLDER.name() + "." + DatabaseContract.Tables.FolderColumn.userId.name() + " = " + String.valueOf(getAccount().getId());
        CursorLoader loader = new CursorLoader(AbstractFoldersSelectorActivity.this, SecureEmailContentProvider.folderUri, null, selection, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor results) {
        // Folders must be loaded before the message is sent, otherwise the label would show the
        // previous checked count.
        mAdapter.loadFolders(results, getPermanentStandardFolders(), includeContactsFolder());
        mHandler.sendEmptyMessage(FOLDERS_COUNT);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
