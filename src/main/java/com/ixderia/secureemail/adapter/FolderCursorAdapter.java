/*
 * Fills a folder list from a cursor. newView inflates a row and caches its name, status and icon
 * views in a FolderViewHolder stored as the view's tag. bindView then reads the current cursor row
 * into that holder and shows the folder name, an icon chosen from the standard folder name, and a
 * count badge. The cursor must carry a messageCount column as well as the folder name, standard
 * folder name and folder id columns. The holder also keeps the row's folder id and names, so code
 * holding the row view can read them back through its tag.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.FolderIcons;
import com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn;

public class FolderCursorAdapter extends CursorAdapter {
  private LayoutInflater inflater;

  public FolderCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
    super(context, cursor, autoRequery);
    inflater = LayoutInflater.from(context);
  }

  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View v = inflater.inflate(R.layout.folder_list_item, parent, false);
    FolderViewHolder holder = new FolderViewHolder();
    holder.nameView = (TextView) v.findViewById(R.id.folder_name);
    holder.statusView = (TextView) v.findViewById(R.id.folder_status);
    holder.iconView = (ImageView) v.findViewById(R.id.folder_icon);

    v.setTag(holder);
    return v;
  }

  public void bindView(View view, Context context, Cursor cursor) {
    // Only works on views made by newView, since the tag must be a FolderViewHolder.
    FolderViewHolder holder = (FolderViewHolder) view.getTag();

    int unreadMessageCount = cursor.getInt(cursor.getColumnIndex("messageCount"));

    holder.name = cursor.getString(cursor.getColumnIndex(FolderColumn.name.name()));
    holder.standardFolderName = cursor.getString(cursor.getColumnIndex(FolderColumn.standardFolderName.name()));
    holder.folderId = cursor.getString(cursor.getColumnIndex(FolderColumn.folderId.name()));

    holder.nameView.setText(holder.name);
    Drawable icon = FolderIcons.getFolderIcon(view.getContext(), holder.standardFolderName);
    holder.iconView.setImageDrawable(icon);

    // START truncation keeps the end of a long folder name visible and puts the ellipsis in front.
    // This is reapplied on every bind.
    holder.nameView.setEllipsize(TextUtils.TruncateAt.START);
    holder.nameView.setSingleLine(true);

    // A count of 0 or below hides the badge with GONE, so it takes no space. A count of 3, for
    // example, shows the text "3".
    if (unreadMessageCount > 0) {
      holder.statusView.setVisibility(View.VISIBLE);
      holder.statusView.setText(String.valueOf(unreadMessageCount));
    }
    else {
      holder.statusView.setVisibility(View.GONE);
    }
  }

  public class FolderViewHolder {
    public TextView nameView;
    public TextView statusView;
    public ImageView iconView;
    public String folderId;
    public String name;
    public String standardFolderName;
  }
}
