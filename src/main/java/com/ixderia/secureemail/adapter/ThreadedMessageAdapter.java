/*
 * Shows a message thread as list rows, where tapping a row toggles its id in selectedIds and
 * expands it into a MessageDetailsView loaded for that message. threadLevel controls how the
 * thread is shown. Above zero, swapCursor cuts each new cursor down to its first and last rows.
 * Above two, the first group row is flagged when bound. Tapping the thread count resets
 * threadLevel to zero and notifies the listener. Checkbox selection is separate from expansion and
 * is keyed by conversation id.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.view.MessageDetailsView;
import com.ixderia.secureemail.view.MessageListItemView;

import java.util.HashSet;
import java.util.Map;

public class ThreadedMessageAdapter extends SelectableCursorAdapter implements MessageListItemView.MessageListItemListener {
  protected String groupKey;
  LayoutInflater inflater;
  private final Account account;

  /**
   * Holds the item ids of expanded rows; this is separate from the checkbox selection.
   */
  private HashSet selectedIds = new HashSet();
  
  /**
   * Zero shows every row. Any positive value collapses swapped cursors. A value above two also
   * marks group 0 as first.
   */
  private int threadLevel;
  
  public ThreadedMessageAdapter(Context context, Map<Integer, JwsCategory> categoryMap, Map<String, android.support.v4.util.Pair<String, String>> emails, Account account, GroupedCursorAdapter.OnGetNewItemsListener onGetNewItemsListener, String str, GroupedCursorAdapter.GroupType groupType, int i) {
    super(context, null, onGetNewItemsListener, categoryMap, emails, groupType, i);
    this.groupKey = str;
    this.inflater = LayoutInflater.from(context);
    this.account = account;
  }
  
  @Override
  public void setListener(SelectableCursorAdapter.SelectionListener listener) {
    this.listener = listener;
  }
  
  @Override
  public View newItemView(Context context, Cursor cursor, ViewGroup parent, int groupId) {
    MessageListItemView view = (MessageListItemView)this.inflater.inflate(R.layout.message_list_item, parent, false);
    MessageListItemBinder binder = new MessageListItemBinder(view);
    view.setTag(binder);
    binder.setListener(this);
    return view;
  }
  
  @Override
  public void bindItemView(View itemView, Context context, Cursor cursor, int groupId) {
    MessageListItemBinder binder = (MessageListItemBinder)itemView.getTag();
    // For example, threadLevel 3 with groupId 0 gives true, while threadLevel 2 gives false for
    // every group.
    boolean isFirst = ((this.threadLevel > 2) && (groupId == 0));
    binder.count = groupId;
    binder.bindThreadMessage(cursor, getCategories(), getEmails(), this.groupKey, isFirst, this.threadLevel);
    // This runs on every bind so a recycled view shows or hides details for its new row, not the
    // one it held before.
    updateDetails(context, binder);
  }


  private void updateDetails(Context context, MessageListItemBinder binder) {
    MessageDetailsView currentDetailsView = binder.getView().messageDetailsView;
    if (this.selectedIds.contains(binder.itemId)) {
      // An expanded row is marked read.
      binder.setRead(true);
      if (currentDetailsView == null) {
        // The details view is created on first expansion and attached to the item view, then
        // reused on later binds.
        currentDetailsView = new MessageDetailsView(context);
        binder.getView().setMessageDetailsView(currentDetailsView);
      }
      // It reloads only when the message changed, so rebinding the same message keeps what is
      // already loaded.
      if (currentDetailsView.getMessageId() == null || !currentDetailsView.getMessageId().equals(binder.itemId)) {
        currentDetailsView.setAccount(this.account);
        currentDetailsView.setMessageId(binder.itemId);
        currentDetailsView.setFolderId(binder.folderId);
      }
      // When the callback reports false, the summary and spinner are hidden, the details are
      // shown, and the listener removes itself so the swap happens once.
      currentDetailsView.setOnLoadListener((isLoaded) -> {
        if (!isLoaded) {
          binder.getView().getMainView().setVisibility(View.GONE);
          binder.getView().getProgress().setVisibility(View.GONE);
          binder.getView().messageDetailsView.setVisibility(View.VISIBLE);
          binder.getView().messageDetailsView.setOnLoadListener(null);
        }
      });
      // The spinner shows until the callback fires; onResume comes after the listener is set so
      // the callback is not missed.
      binder.getView().getProgress().setVisibility(View.VISIBLE);
      currentDetailsView.onResume();
    } else if (currentDetailsView != null) {
      // A collapsed row with a details view pauses it and restores the summary; rows never
      // expanded have nothing to undo.
      currentDetailsView.onPause();
      currentDetailsView.setVisibility(View.GONE);
      binder.getView().getProgress().setVisibility(View.GONE);
      binder.getView().getMainView().setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void onMessageClick(MessageListItemView item) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    this.listener.onItemClick(binder);
    // A message still syncing only shows a warning toast and cannot expand, though the listener
    // has already received the tap.
    if (binder.temp) {
      Toast.makeText(this.context, R.string.warning_message_is_syncing, Toast.LENGTH_LONG).show();
    } else {
      // Each tap flips the row between expanded and collapsed.
      if (this.selectedIds.contains(binder.itemId)) {
        this.selectedIds.remove(binder.itemId);
      } else {
        this.selectedIds.add(binder.itemId);
      }
      updateDetails(this.context, binder);
    }
  }


  @Override
  public boolean onMessageLongClick(MessageListItemView item) {
    MessageListItemBinder binder = (MessageListItemBinder)item.getTag();
    return this.listener.onItemLongClick(binder);
  }
  
  @Override
  public void onThreadCountMessageClick() {
    // Resetting first means any cursor the listener swaps in arrives uncollapsed.
    this.threadLevel = 0;
    this.listener.onThreadCountMessageClick();
  }

  @Override
  public void onMessageCheckedChangeListener(MessageListItemView view, boolean isChecked) {
    MessageListItemBinder binder = (MessageListItemBinder)view.getTag();
    select(String.valueOf(binder.conversationId), binder.folderId, isChecked, binder.receivedTime);
  }
  
  @Override
  public Cursor swapCursor(Cursor cursor) {
    // The level is checked only at swap time; changing it later does not reshape the cursor
    // already shown.
    if (this.threadLevel > 0) {
      cursor = rebuildCursors(cursor);
    }
    return super.swapCursor(cursor);
  }
  
  // Collapsed thread: keeps only the first and the last row.
  private Cursor rebuildCursors(Cursor cursor) {
    // A null cursor passes through unchanged and an empty one gives an empty copy. With one row,
    // that row is added once.
    if (cursor != null) {
      // The copy keeps the source column names, so binding reads the same columns. A 5-row thread
      // keeps rows 0 and 4.
      MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
      if (cursor.moveToFirst())
        copyRow(cursor, matrixCursor); 
      if (cursor.getCount() > 1 && cursor.moveToLast())
        copyRow(cursor, matrixCursor);
      cursor = matrixCursor;
    } 
    return cursor;
  }
  
  private void copyRow(Cursor cursor, MatrixCursor matrixCursor) {
    Object[] values = new Object[cursor.getColumnCount()];
    // Every value is copied as a string; MatrixCursor parses it back when read with getLong or
    // getInt, and nulls stay null.
    for (int i = 0; i < cursor.getColumnCount(); i++)
      values[i] = cursor.getString(i); 
    matrixCursor.addRow(values);
  }
  
  public void setThreadLevel(int threadLevel) {
    // This takes effect at the next swapCursor and the next bind, not on rows already shown.
    this.threadLevel = threadLevel;
  }
  
  public void addSelectedId(String s) {
    // Marks a row expanded ahead of time; its details load when that row is next bound.
    this.selectedIds.add(s);
  }
}
