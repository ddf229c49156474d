/*
 * Runs a screen that lists one account's categories. manageCategories starts it with the account's
 * uuid as an extra, and onCreate looks the account up from that uuid. onCreate then builds the
 * list, registers for change broadcasts and starts a CursorLoader. The loader reads that account's
 * category rows and hands each cursor to the adapter. When a broadcast arrives, the same loader is
 * restarted, so the query runs again and the adapter gets a fresh cursor.
 */
package com.ixderia.secureemail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.CategoryCursorAdapter;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseContract.Tables.CategoryColumns;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Lists the account's categories by name. A tap on a row opens it in the category editor, its
 * delete button removes it, and the add action creates a new one. The list is reloaded whenever
 * the categories service reports a change.
 */
public class SEManageCategory extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this loader
     * instead of adding a second one.
     */
    private static final int CATEGORIES_LOADER = 0;
    private static final int MENU_ADD_CATEGORY = Menu.FIRST;
    private static final int REQUEST_ADD_CATEGORY = 1;

    private CategoryCursorAdapter mAdapter;

    /**
     * Only the account uuid is passed; the new screen resolves the Account itself.
     */
    public static void manageCategories(FragmentActivity activity, Account account, int requestCode) {
        Intent intent = new Intent(activity, SEManageCategory.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAccountOrFinish(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        // If no account matches the uuid, setup stops here, so no list, receiver or loader is
        // created.
        if (getAccount() == null) {
            return;
        }
        setTitle(R.string.manage_categories_title);
        setHomeButtonEnabled(true);

        ListView list = (ListView) getLayoutInflater().inflate(R.layout.list_activity_view, null);
        setContentView(list);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new CategoryCursorAdapter(this, null, false, getAccount());
        list.setAdapter(mAdapter);

        // Registered until onDestroy: changes made from the editor arrive while this screen is
        // still behind it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCategoriesReceiver,
                new IntentFilter(AppEvent.SECUREEMAIL_CATEGORIES_CHANGED.name()));
        // If a loader with this id already exists, LoaderManager reuses it and delivers its last
        // cursor.
        getSupportLoaderManager().initLoader(CATEGORIES_LOADER, null, this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop once the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCategoriesReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem add = menu.add(Menu.NONE, MENU_ADD_CATEGORY, Menu.NONE, R.string.create_category);
        add.setIcon(UiUtils.getThemeDrawable(this, R.attr.iconFabAdd));
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_CATEGORY) {
            CategoryEditorActivity.addCategory(this, getAccount(), REQUEST_ADD_CATEGORY);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns of the category rows whose userId equals the account id, sorted by name
        // ascending.
        return new CursorLoader(this, SecureEmailContentProvider.categoryUri, null,
                CategoryColumns.userId.name() + " = ?", new String[]{String.valueOf(getAccount().getId())},
                CategoryColumns.name.name() + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    private BroadcastReceiver mCategoriesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Throws away the current loader and queries again with the same arguments.
            getSupportLoaderManager().restartLoader(CATEGORIES_LOADER, null, SEManageCategory.this);
        }
    };
}
