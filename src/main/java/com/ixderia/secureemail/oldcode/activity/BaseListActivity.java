package com.ixderia.secureemail.oldcode.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixderia.secureemail.oldcode.Account;

/**
 * List screen counterpart of BaseActivity: locale and theme come from BaseActivityCommon, and the
 * list is handled as in a ListActivity. The list is the view with id android.R.id.list of the
 * content; without a content view, a bare list becomes the content.
 */
public abstract class BaseListActivity extends AppCompatActivity implements BaseActivityCommon.K9ActivityMagic {

    private Account mAccount;
    private ListView mList;
    private Toast mToast;
    private int mDefaultGravity;
    private int mDefaultxOffset;
    private int mDefaultyOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate so the language and theme apply before anything is
        // inflated.
        BaseActivityCommon.newInstance(this, hasActionBar());
        super.onCreate(savedInstanceState);
    }

    /**
     * Whether this activity uses the action bar theme. Returns {@code true} by default.
     */
    public boolean hasActionBar() {
        return true;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * Get the associated account if one exists.
     * @return the account (if known) or null
     */
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View list = findViewById(android.R.id.list);
        if (list instanceof ListView) {
            mList = (ListView) list;
            View empty = findViewById(android.R.id.empty);
            if (empty != null) {
                mList.setEmptyView(empty);
            }
        }
    }

    public ListView getListView() {
        if (mList == null) {
            ListView list = new ListView(this);
            list.setId(android.R.id.list);
            setContentView(list);
        }
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(enabled);
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One toast is reused, so a new message replaces the one shown. Highlighted messages are
     * centered.
     */
    public void showToast(String message, boolean highlight) {
        if (mToast == null) {
            mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mDefaultGravity = mToast.getGravity();
            mDefaultxOffset = mToast.getXOffset();
            mDefaultyOffset = mToast.getYOffset();
        } else {
            mToast.setText(message);
        }
        if (highlight) {
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setGravity(mDefaultGravity, mDefaultxOffset, mDefaultyOffset);
        }
        mToast.show();
    }

    public void showToast(String message) {
        showToast(message, true);
    }

    public void showSnackBar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * After the state is saved a transaction may not be committed, so the dialog is then shown or
     * removed allowing the state loss.
     */
    @Override
    public void showDialog(DialogFragment dialog, String tag) {
        if (dialog != null && !isFinishing() && !dialog.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    @Override
    public void closeDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
