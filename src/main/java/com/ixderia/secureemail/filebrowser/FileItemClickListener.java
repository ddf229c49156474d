/*
 * Handles taps on browser rows by entering a readable folder, selecting a file, or clearing the
 * selection for the empty-directory placeholder.
 */
package com.ixderia.secureemail.filebrowser;

import android.view.View;
import android.widget.AdapterView;

import com.ixderia.secureemail.R;

import java.io.File;

class FileItemClickListener
        implements AdapterView.OnItemClickListener {
    final FileBrowserActivity activity;

    FileItemClickListener(FileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileBrowserActivity.FileEntry entry = activity.entries.get(position);
        // iconRes -1 marks the placeholder, which is not a real file or folder.
        if (entry.iconRes != -1) {
            File selFile = new File(activity.currentDir + "/" + entry.name);
            if (selFile.isDirectory()) {
                if (!selFile.canRead()) {
                    activity.showToast(activity.getString(R.string.path_does_not_exist));
                } else {
                    // The segment push and the currentDir change happen together, so pathSegments
                    // keeps matching currentDir for popDirectory and the path label.
                    activity.pathSegments.add(entry.name);
                    activity.currentDir = selFile;
                    activity.refreshEntries();
                    activity.entryAdapter.notifyDataSetChanged();
                    activity.updatePathLabel();
                }
                // Any earlier file selection is dropped after a folder tap, since its name
                // belonged to the directory shown before.
                activity.clearSelection();
            } else {
                // a file is selected
                activity.selectEntry(position);
            }
        } else {
            activity.clearSelection();
        }
    }
}
