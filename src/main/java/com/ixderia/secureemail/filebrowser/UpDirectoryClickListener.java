/*
 * Listens for clicks on the up button and forwards them to FileBrowserActivity.onUpClick, which
 * moves the browser to the parent directory.
 */
package com.ixderia.secureemail.filebrowser;

import android.view.View;

final class UpDirectoryClickListener implements View.OnClickListener {

    private final FileBrowserActivity activity;

    private UpDirectoryClickListener(FileBrowserActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(FileBrowserActivity activity) {
        return new UpDirectoryClickListener(activity);
    }

    @Override
    public void onClick(View v) {
        activity.onUpClick(v);
    }
}
