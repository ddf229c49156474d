/*
 * Lists the articles of a feed, filterable through a search field in the action bar, and opens a
 * tapped article in SEReadRssItemActivity. onCreate wires up the adapter and click handling, then
 * checks connectivity asynchronously; the feed is loaded into the adapter only when the check
 * reports a connection. No connection or a failed feed load ends the activity. The feed URL in
 * mUrl is also handed to the reader, so it can load the same feed and map tapped links to items.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.activity.BaseListActivity;
import com.ixderia.secureemail.rss.RssFeedLoader;
import com.ixderia.secureemail.rss.RssListAdapter;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import nl.matshofman.saxrssreader.RssItem;

public class SERssActivity extends BaseListActivity {


    /**
     * Created in onCreate, before the menu or the feed callbacks can call filter, resetFilter or
     * setItems on it.
     */
    RssListAdapter mAdapter;
    String mUrl = "http://academy.example/categories/mail/feed/";

    public static void openKb(final Context context) {
        final Intent intent = new Intent(context, SERssActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RssListAdapter(this, null);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final android.widget.AdapterView<?> arg0, final View v, final int index, final long arg3) {
                // The item comes from the row view's tag, not from the adapter position.
                final RssItem rssItem = (RssItem) v.getTag();
                SEReadRssItemActivity.help(SERssActivity.this, rssItem.getTitle(), rssItem.getLink(), mUrl);
            }
        });
        setHomeButtonEnabled(true);

        final Configuration configuration = getResources().getConfiguration();
        final Locale locale = configuration.locale;
        if (locale.equals(Locale.FRENCH)) {
            mUrl = "http://academy.example/categories/mail/feed/";
        } else {
            mUrl = "http://academy.example/categories/mail/feed/";
        }

        // The feed load starts only from the available callback, and without a connection the
        // activity finishes after a snackbar.
        NetworkUtils.checkInternetAsync(this, null, new NetworkUtils.InternetCheckListener() {
            @Override
            public void onInternetUnavailable() {
                showSnackBar(getString(R.string.no_internet_connection_available));
                finish();
            }

            @Override
            public void onInternetAvailable() {
                loadRSS(mUrl);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(getString(R.string.kb_label));
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.se_kb, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // The platform's search plate and text views are looked up by resource name, and
        // getIdentifier returns 0 when a name is not found, which is why each lookup result is
        // null-checked before use.
        final int searchPlateId = searchView.getContext().getResources().getIdentifier ("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            final int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.GRAY);
            }
        }

        configureContactSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void configureContactSearchView(final Menu menu) {
        /* Setup SearchView */
        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.filter_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String s) {
                KeyboardUtils.hideKeyboard(SERssActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                // Each keystroke refilters the adapter with the full current query.
                mAdapter.filter(s);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setTitle(getString(R.string.kb_label));
                mAdapter.resetFilter();
                // Returning false lets SearchView go on with its default close behaviour after the
                // title and filter are reset.
                return false;
            }
        });
    }


    final void loadRSS(final String url) {
        RssFeedLoader.loadAsync(url, this, new RssFeedLoader.RssLoadCallback() {
            @Override
            public void onRssLoaded(final ArrayList<RssItem> items) {
                // The adapter receives feed items only here, after the load completes.
                mAdapter.setItems(items);
            }

            @Override
            public void onRssLoadError(final String messageResId) {
                if (messageResId != null) {
                    showToast(messageResId, true);
                }
                // Without a feed there is nothing to list, so the activity finishes after the
                // optional toast.
                finish();
            }
        });
    }
}
