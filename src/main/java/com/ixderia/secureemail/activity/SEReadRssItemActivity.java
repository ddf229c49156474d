/*
 * Shows one feed article in a WebView and keeps link taps inside it. Every tapped link goes to
 * setData, which on first use loads the feed from the base URL asynchronously and then re-enters
 * itself with the items cached in mRssItems. Once the items are cached, a link equal to an item's
 * link also sets the title to that item's title, and any other link just loads.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.rss.RssFeedLoader;

import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssItem;

public class SEReadRssItemActivity extends BaseActivity {

    private WebView helpView;

    /**
     * Stays null until the first feed load succeeds; a failed load leaves it null, so the next
     * tapped link tries the feed again.
     */
    ArrayList<RssItem> mRssItems;
    private String mBaseUrl;

    public static void help(Context context, String articleTitle, String articleUrl, String baseUrl) {
        final Intent intent = new Intent(context, SEReadRssItemActivity.class);
        intent.putExtra(ExtraKey.URL.name(), articleUrl);
        intent.putExtra(ExtraKey.TITLE.name(), articleTitle);
        intent.putExtra(ExtraKey.BASE_URL.name(), baseUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        helpView = (WebView) findViewById(R.id.help_view);
        helpView.setWebViewClient(new HelpWebViewClient());
        setTitle(getIntent().getStringExtra(ExtraKey.TITLE.name()));

        setHomeButtonEnabled(true);
        mBaseUrl = getIntent().getStringExtra(ExtraKey.BASE_URL.name());

        helpView.loadUrl(getIntent().getStringExtra(ExtraKey.URL.name()));

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // Back steps through the WebView history first, and falls through to the base handling
        // only when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && helpView.canGoBack()) {
            helpView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private String fixContent(String str) {
        return str;
    }

    private class HelpWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            setData(url);

            // Returning true stops the WebView from loading the link itself, and setData decides
            // what loads, possibly after the feed fetch.
            return true;
        }
    }

    final void setData(String url) {
        Log.e("itemUrl", url);
        if (mRssItems != null) {
            for (RssItem item : mRssItems) {
                Log.e("url", item.getLink());
                // The match is exact string equality against each item's link, checked in feed
                // order, and the first match wins.
                if (item.getLink().equals(url)) {
                    setTitle(item.getTitle());
                    helpView.loadUrl(item.getLink());
                    return;
                }
            }
            helpView.loadUrl(url);
            return;
        }
        loadRSS(url);
    }

    private void loadRSS(final String url) {
        RssFeedLoader.loadAsync(mBaseUrl, this, new RssFeedLoader.RssLoadCallback() {
            @Override
            public void onRssLoaded(final ArrayList<RssItem> items) {
                mRssItems = items;
                setData(url);
            }

            @Override
            public void onRssLoadError(final String messageResId) {
                // On a load error the tapped URL still opens, with a toast only when a message is
                // given.
                if (messageResId != null) {
                    showToast(messageResId, true);
                }
                helpView.loadUrl(url);
            }
        });
    }
}
