/*
 * Shows the browser's entries with an icon on each row, while the base ArrayAdapter fills the name
 * text view from FileEntry.toString.
 */
package com.ixderia.secureemail.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.UiUtils;

import java.util.List;

class FileListAdapter extends ArrayAdapter<FileBrowserActivity.FileEntry> {
    final FileBrowserActivity activity;

    FileListAdapter(FileBrowserActivity activity, Context context, int resourceid, int textviewid,
                    List<FileBrowserActivity.FileEntry> files) {
        super(context, resourceid, textviewid, files);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and sets its text; only the icon is handled
        // here.
        View view = super.getView(position, convertView, parent);
        ImageView imageView = view.findViewById(R.id.icon);

        Drawable icon;

        // Entries store a theme attribute, which UiUtils resolves against the activity's theme;
        // the placeholder gets no icon, and its image view is hidden.
        if (activity.entries.get(position).iconRes != -1) {
            icon = UiUtils.getThemeDrawable(activity, activity.entries.get(position).iconRes);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            icon = null;
        }
        // Set even when null, so a recycled row does not keep an earlier icon.
        imageView.setImageDrawable(icon);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
