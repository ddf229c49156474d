/*
 * Runs the background work behind RssFeedLoader.loadAsync. It shows a progress dialog before
 * starting, fetches the feed off the main thread, then closes the dialog and passes either the
 * items or the error message to the callback. errorMessage carries a failure from the background
 * step to the delivery step.
 */
package com.ixderia.secureemail.rss;

import com.app.task.BackgroundTask;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.oldcode.activity.BaseActivityCommon;
import com.ixderia.secureemail.util.AppLogger;

import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssItem;

final class RssLoadTask extends BackgroundTask {
	final BaseActivityCommon.K9ActivityMagic magic;
	final String feedUrl;
	final RssFeedLoader.RssLoadCallback callback;
	private String errorMessage;
	private ProgressDialogFragment progressDialog;
	
	RssLoadTask(BaseActivityCommon.K9ActivityMagic magic, String feedUrl, RssFeedLoader.RssLoadCallback callback) {
		this.magic = magic;
		this.feedUrl = feedUrl;
		this.callback = callback;
	}

	// Untyped task callbacks forwarded to the typed implementations below
	@Override
	protected Object doInBackground(Object[] params) {
		return loadFeed((Void[]) params);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object result) {
		deliverResult((ArrayList<RssItem>) result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogFragment.newInstance(R.string.progress_downloading_kb, 0);
		magic.showDialog(progressDialog, DialogType.PROGRESS_DIALOG.name());
	}

	protected ArrayList<RssItem> loadFeed(Void... values) {
		ArrayList<RssItem> items = null;
		try {
			items = RssFeedLoader.fetchRss(feedUrl);
		} catch (Exception e) {
			AppLogger.logError(e);
			// An exception whose message is null leaves errorMessage null, and in that case
			// deliverResult calls neither callback method.
			errorMessage = e.getMessage();
		}
		
		return items;
	}

	protected void deliverResult(ArrayList<RssItem> items) {
		// The progress dialog is closed first, whatever the outcome.
		magic.closeDialog(progressDialog);
		if (items == null) {
			if (errorMessage != null) {
				callback.onRssLoadError(errorMessage);
			}
		} else {
			callback.onRssLoaded(items);
		}
		
		// Passes the result on to the base class's own post-execute step.
		super.onPostExecute(items);
	}
}
