/*
 * Fetches and parses an RSS feed, either synchronously through fetchRss or on a background task
 * through loadAsync, which reports the outcome to an RssLoadCallback.
 */
package com.ixderia.secureemail.rss;

import com.ixderia.secureemail.oldcode.activity.BaseActivityCommon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

public class RssFeedLoader {
	
	public static ArrayList<RssItem> fetchRss(String feedUrl) throws SAXException, IOException {
		URL url = new URL(feedUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setConnectTimeout(15000); // 15 seconds
		urlConnection.setReadTimeout(30000); // 30 seconds
		// The stream is closed in finally, so it is released even when parsing throws; errors from
		// connecting or parsing propagate to the caller.
		InputStream inputStream = urlConnection.getInputStream();
		try {
			return RssReader.read(inputStream).getRssItems();
		} finally {
			inputStream.close();
		}
	}
	
	public static void loadAsync(String feedUrl, BaseActivityCommon.K9ActivityMagic magic,  RssLoadCallback callback) {
		RssLoadTask task = new RssLoadTask(magic, feedUrl, callback);
		// The task shows a progress dialog through magic and then runs fetchRss off the calling
		// thread.
		task.execute(new Void[0]);
	}
	
	public interface RssLoadCallback {
		void onRssLoaded(ArrayList<RssItem> rssItems);
		void onRssLoadError(String errorMessage);
	}
}
