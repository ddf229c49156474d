/*
 * Shows every key from KeyManager in a list so the user can pick one, and returns that key's id to
 * the caller as KEY_ID with RESULT_OK. The options menu switches between name and trust sorting,
 * and the search view filters the rows. The current sort and filter text are kept in fields, so
 * onResume can reapply them when it reloads the keys. KeyAdapter reports a choice through
 * onKeyChosen, which ends the activity.
 */
package com.ixderia.secureemail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.KeyAdapter;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.activity.BaseListActivity;
import com.ixderia.secureemail.pgp.KeyChoiceCallback;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.KeyboardUtils;

import java.util.List;

public class GetAttachmentKeyActivity extends BaseListActivity implements KeyChoiceCallback {

    /**
     * Sorting starts by name. The menu updates it, and every refresh reapplies it.
     */
    private KeyAdapter.SortOrder mSort = KeyAdapter.SortOrder.NAME;
    /**
     * Last search text. It is passed to the adapter when keys are reloaded and cleared when the
     * search view closes.
     */
    String mFilter = "";

    /**
     * Started for a result; the caller receives the key id under ExtraKey.KEY_ID in
     * onActivityResult with its requestCode.
     */
    public static void getAttachmentKey(Activity activity, String accountUuid, int requestCode){
        Intent intent = new Intent(activity, GetAttachmentKeyActivity.class);
        intent.putExtra(ExtraKey.ACCOUNT_UUID.name(), accountUuid);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setAccount(Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ExtraKey.ACCOUNT_UUID.name())));
        // An account id that does not resolve closes the screen at once.
        if(getAccount() == null){
            finish();
        } else {
            setHomeButtonEnabled(true);
        }
    }

    /**
     * The cast holds because refreshData sets a KeyAdapter as the list adapter.
     */
    final KeyAdapter getCurrentAdapter() {
        return (KeyAdapter) getListAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.set_sort_trust:
                getCurrentAdapter().toggleSort(KeyAdapter.SortOrder.TRUST_LEVEL);
                // mSort records the chosen order, so the next refresh in onResume keeps it.
                mSort = KeyAdapter.SortOrder.TRUST_LEVEL;
                return true;
            case R.id.set_sort_name:
                getCurrentAdapter().toggleSort(KeyAdapter.SortOrder.NAME);
                mSort = KeyAdapter.SortOrder.NAME;
                return true;
        };
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.se_manage_public_keys_options,menu);
        configureContactSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu comes from the public-key options resource, and its sync item is hidden on this
        // picker.
        MenuItem syncKeys = menu.findItem(R.id.sync_keys);
        syncKeys.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    private void configureContactSearchView(Menu menu) {
        MenuItem searchPublicKey = menu.findItem(R.id.search);

        SearchView mSearchView = (SearchView) searchPublicKey.getActionView();
        mSearchView.setQueryHint(getString(R.string.filter_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                KeyboardUtils.hideKeyboard(GetAttachmentKeyActivity.this);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                getCurrentAdapter().filter(newText);
                mFilter = newText;
                return true;
            }
        });
        // Closing the search restores the title, refreshes the adapter and clears mFilter, so
        // later reloads are unfiltered.
        mSearchView.setOnCloseListener(()-> {
            setTitle(getString(R.string.add_attachment_key));
            getCurrentAdapter().refresh();
            mFilter ="";
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keys are reloaded on every resume, so the list reflects KeyManager's state each time the
        // screen returns.
        List<KeyPairInformation> allKeyDetails = KeyManager.getAllKeys();
        refreshData(getListView(), allKeyDetails);
    }

    private void refreshData(ListView listView, List<KeyPairInformation> keyDetails) {
        // The first call creates the adapter with the current filter. It registers the adapter
        // both on the list and as the list adapter, which getCurrentAdapter reads. Later calls
        // only pass in the new keys and filter. In both cases mSort is applied afterwards.
        if (listView.getAdapter() == null) {
            KeyAdapter adapter = new KeyAdapter(this, keyDetails, mFilter, this);
            listView.setAdapter(adapter);
            setListAdapter(adapter);
            ((KeyAdapter) listView.getAdapter()).applySort(mSort);
        } else {
            ((KeyAdapter) listView.getAdapter()).updateKeys(keyDetails, mFilter);
            ((KeyAdapter) listView.getAdapter()).applySort(mSort);
        }
    }

    @Override
    public void onKeyChosen(KeyPairInformation key) {
        Intent returnIntent = new Intent();
        // The id goes back to the caller in the result intent under the same KEY_ID key that the
        // launch helpers use.
        returnIntent.putExtra(ExtraKey.KEY_ID.name(), key.getKeyID());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
