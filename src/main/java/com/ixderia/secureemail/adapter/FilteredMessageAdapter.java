/*
 * Shows a grouped cursor of folder messages as list rows. Each row keeps a MessageListItemBinder
 * in its view tag. Each bind passes the current filter string, with the category and email maps,
 * to bindFolderMessage. It then ticks the row from the shared selection by item id and received
 * time. Row taps and long presses are sent to the SelectionListener, and checkbox changes call
 * select. A header long press reports the header view's tag string and returns false. isSelected
 * answers from the same selection with the same key pair.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.view.MessageListItemView;

import java.util.Map;

public class FilteredMessageAdapter extends SelectableCursorAdapter implements MessageListItemView.MessageListItemListener {
  private String filter;
  LayoutInflater inflater;
  
  public FilteredMessageAdapter(Context context, Map<Integer, JwsCategory> categoryMap, Map<String, android.support.v4.util.Pair<String, String>> emails, GroupedCursorAdapter.OnGetNewItemsListener onGetNewItemsListener, String filter, GroupedCursorAdapter.GroupType groupType, int groupByColumn) {
    super(context, null, onGetNewItemsListener, categoryMap, emails, groupType, groupByColumn);
    this.filter = filter;
    this.inflater = LayoutInflater.from(context);
    // The header handler needs listener to be set before any long press, since it calls it
    // directly.
    setOnItemLongClickListener((view) -> onHeaderLongClick(view));
  }
  
  boolean onHeaderLongClick(View view)
  {
    listener.onHeaderClicked((String)view.getTag());
    return false;
  }

  /**
   * Only rows bound after this call see the new filter; rows already on screen keep the old one
   * until they are bound again.
   */
  public void setFilter(String filter) {
    this.filter = filter;
  }
  
  @Override
  public View newItemView(Context context, Cursor cursor, ViewGroup parent, int groupId) {
    MessageListItemView messageListItemView = (MessageListItemView)this.inflater.inflate(R.layout.message_list_item, parent, false);
    MessageListItemBinder binder = new MessageListItemBinder(messageListItemView);
    // The binder rides on the view tag so recycled views and click callbacks reach it without
    // another lookup.
    messageListItemView.setTag(binder);
    binder.setListener(this);
    return messageListItemView;
  }
  
  @Override
  public void bindItemView(View itemView, Context context, Cursor cursor, int groupId) {
    MessageListItemBinder binder = (MessageListItemBinder)itemView.getTag();
    binder.bindFolderMessage(cursor, getCategories(), getEmails(), this.filter);
    // This reads itemId and receivedTime after bindFolderMessage, so the selection check uses this
    // row's key.
    binder.setSelected(this.selection.isIncluded(binder.itemId, binder.receivedTime));
  }
  
  @Override
  public boolean isSelected(String id, long time) {
    // This uses the same id and time pair that bindItemView uses to tick rows.
    return this.selection.isIncluded(id, time);
  }
  
  @Override
  public void onMessageClick(MessageListItemView item) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    this.listener.onItemClick(binder);
  }
  
  @Override
  public boolean onMessageLongClick(MessageListItemView item) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    return this.listener.onItemLongClick(binder);
  }
  
  @Override
  public void onMessageCheckedChangeListener(MessageListItemView item, boolean isChecked) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    // A checkbox change selects or clears the message by item id, folder and received time.
    select(binder.itemId, binder.folderId, isChecked, binder.receivedTime);
  }
  
  @Override
  public void onThreadCountMessageClick() {}
}
