/*
 * Turns a grouped cursor of messages into list rows. Each row is inflated from the message list
 * item layout and carries a MessageListItemBinder as its view tag. Binding passes the row, the
 * category and email maps, and groupKey to bindChatMessage. It then ticks the row if the shared
 * selection holds its item id and received time. Row taps and long presses go to the
 * SelectionListener, checkbox changes go to select, and a header long press reports the header's
 * tag string.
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

public class CategorizedMessageAdapter extends SelectableCursorAdapter implements MessageListItemView.MessageListItemListener {
  protected String groupKey;
  LayoutInflater inflater;
  
  public CategorizedMessageAdapter(Context context, Map<Integer, JwsCategory> map, Map<String, android.support.v4.util.Pair<String, String>> emails, GroupedCursorAdapter.OnGetNewItemsListener onGetNewItemsListener, String groupKey, GroupedCursorAdapter.GroupType groupType, int groupByColumn) {
    super(context, null, onGetNewItemsListener, map, emails, groupType, groupByColumn);
    this.groupKey = groupKey;
    this.inflater = LayoutInflater.from(context);
    // A header long press sends the header view's tag, cast to String, to the listener; the
    // handler then returns false.
    setOnItemLongClickListener((view) -> onHeaderLongClick(view));
  }
  
  boolean onHeaderLongClick(View view)
  {
    // The listener must be set through setListener before any header long press arrives.
    listener.onHeaderClicked((String)view.getTag());
    return false;
  }

  @Override
  public void setListener(SelectableCursorAdapter.SelectionListener listener) {
    this.listener = listener;
  }
  
  @Override
  public View newItemView(Context context, Cursor cursor, ViewGroup parent, int groupId) {
    MessageListItemView messageListItemView = (MessageListItemView)this.inflater.inflate(R.layout.message_list_item, parent, false);
    MessageListItemBinder binder = new MessageListItemBinder(messageListItemView);
    // The binder is stored as the tag so bindItemView and the click callbacks can get it back from
    // a recycled view.
    messageListItemView.setTag(binder);
    binder.setListener(this);
    return messageListItemView;
  }
  
  @Override
  public void bindItemView(View itemView, Context context, Cursor cursor, int groupId) {
    MessageListItemBinder binder = (MessageListItemBinder)itemView.getTag();
    binder.bindChatMessage(cursor, getCategories(), getEmails(), this.groupKey);
    // This runs after bindChatMessage, so itemId and receivedTime belong to this row and not to
    // the row the recycled view showed before.
    binder.setSelected(this.selection.isIncluded(binder.itemId, binder.receivedTime));
    // The group position passed in by the grouped adapter is stored on the binder.
    binder.count = groupId;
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
    // A checkbox change adds or removes the message, keyed by item id, folder and received time,
    // the same key bindItemView checks.
    select(binder.itemId, binder.folderId, isChecked, binder.receivedTime);
  }
  
  @Override
  public void onThreadCountMessageClick() {}
}
