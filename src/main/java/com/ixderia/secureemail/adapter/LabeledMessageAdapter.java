/*
 * A categorized message list whose rows are built for conversations. Each binder is given the
 * localized "me" label and the owner's name and address. Rows are bound through
 * bindConversationMessage. Selection is keyed by the conversation id, as a string, instead of the
 * message id. Header long presses, taps and long presses are inherited unchanged.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.view.MessageListItemView;

import java.util.Map;

public class LabeledMessageAdapter extends CategorizedMessageAdapter implements MessageListItemView.MessageListItemListener {
  private final String ownerAddress;
  private final String ownerName;
  private final String selfLabel;
  
  public LabeledMessageAdapter(Context context, Map<Integer, JwsCategory> map, Map<String, android.support.v4.util.Pair<String, String>> emails, GroupedCursorAdapter.OnGetNewItemsListener onGetNewItemsListener, String ownerName, String ownerAddress, String str, GroupedCursorAdapter.GroupType groupType, int i) {
    super(context, map, emails, onGetNewItemsListener, str, groupType, i);
    // The "me" label is resolved once here and shared by every row binder.
    this.selfLabel = context.getString(R.string.me);
    this.ownerName = ownerName;
    this.ownerAddress = ownerAddress;
  }
  
  @Override
  public View newItemView(Context context, Cursor cursor, ViewGroup parent, int groupId) {
    MessageListItemView messageListItemView = (MessageListItemView)this.inflater.inflate(R.layout.message_list_item, parent, false);
    // This binder constructor also takes the self label and owner identity; the parent class
    // builds binders without them.
    MessageListItemBinder binder = new MessageListItemBinder(messageListItemView, this.selfLabel, this.ownerName, this.ownerAddress);
    messageListItemView.setTag(binder);
    binder.setListener(this);
    return messageListItemView;
  }
  
  @Override
  public void bindItemView(View itemView, Context context, Cursor cursor, int groupId) {
    MessageListItemBinder binder = (MessageListItemBinder)itemView.getTag();
    binder.bindConversationMessage(cursor, getCategories(), getEmails(), this.groupKey);
    // The conversation id is turned into a String so it matches the key written by
    // onMessageCheckedChangeListener below; without the match, ticked rows would show unticked.
    binder.setSelected(this.selection.isIncluded(String.valueOf(binder.conversationId), binder.receivedTime));
    binder.count = groupId;
  }
  
  @Override
  public void onMessageCheckedChangeListener(MessageListItemView item, boolean isChecked) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    // Checking one row selects the whole conversation by its id, not just this message.
    select(String.valueOf(binder.conversationId), binder.folderId, isChecked, binder.receivedTime);
  }
  
  public enum ColumnType {
    String, Integer
  }
}
