/*
 * Base for grouped message-list adapters that track which messages are selected. The selection
 * lives in a MessageSelection object. select, clearSelection and selectUpToDate change it and
 * refresh the rows, and the count and query methods turn it into a message count or SQL selection
 * text. Category and email maps are kept here, replaced through updateCategories and updateEmails,
 * and exposed through getters.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.a.b.list.GroupedCursorAdapter;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.data.MessageListItemBinder;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.fragment.MessageFragment;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.util.MessageSelection;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectableCursorAdapter extends GroupedCursorAdapter implements MessageFragment.ExtraDataReceiver
{
    public interface SelectionListener
    {
        void onItemClick(MessageListItemBinder binder);

        boolean onItemLongClick(MessageListItemBinder binder);

        void onHeaderClicked(String string);

        void onUpdateSelection();

        void onThreadCountMessageClick();
    }

    protected final Context context;
    /**
     * select and clearSelection call this without a null check, so setListener must run before
     * either.
     */
    protected SelectionListener listener;

    protected final MessageSelection selection;

    private Map<Integer, JwsCategory> categoriesById;
    private Map<String, Pair<String, String>> emailsByAddress;

    private String todayLabel;

    public SelectableCursorAdapter(Context context, Cursor cursor,
        OnGetNewItemsListener newItemListener, Map<Integer, JwsCategory> categories,
        Map<String, Pair<String, String>> emails, GroupType sorting, int flags)
    {
        super(context, cursor, newItemListener, sorting, flags);
        // Read once from resources and compared in selectUpToDate.
        todayLabel = context.getString(R.string.date_index_today);

        this.context = context;
        categoriesById = categories;
        emailsByAddress = emails;
        selection = new MessageSelection();
    }

    @Override
    public void updateCategories(Map<Integer, JwsCategory> categories)
    {
        categoriesById = categories;
    }

    @Override
    public Map<Integer, JwsCategory> getCategories()
    {
        return categoriesById;
    }

    @Override
    public void updateEmails(Map<String, Pair<String, String>> emails)
    {
        emailsByAddress = emails;
    }

    public Map<String, Pair<String, String>> getEmails()
    {
        return emailsByAddress;
    }

    public void select(String itemId, String conversationId, boolean checked, long time)
    {
        selection.applyChange(itemId, conversationId, checked, time);
        notifyDataSetChanged();
        listener.onUpdateSelection();
    }

    @Override
    public void clearSelection()
    {
        selection.reset();
        notifyDataSetChanged();
        listener.onUpdateSelection();
    }

    public boolean isSelected(String itemId, long time)
    {
        return selection.isIncluded(itemId, time);
    }

    public boolean isAnySelected()
    {
        return selection.isModified();
    }

    /**
     * The today label starts the selection from the current time. Any other label is converted by
     * the inherited grouper to a time. Unlike select, this does not call onUpdateSelection.
     */
    public void selectUpToDate(String dateLabel)
    {
        long l;
        if (dateLabel.equals(todayLabel))
        {
            l = System.currentTimeMillis();
        }
        else
        {
            l = grouper.getTimeForLabel(dateLabel);
        }
        selection.begin(l);
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedMessagesCount(String folderId, String searchString)
    {
        // An empty list returns 0 without asking the selection to count.
        if (getItemCount() > 0)
        {
            return selection.countMessages(context, folderId, searchString);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public String getSelectionQuery(String affixes, String searchString)
    {
        // Flat lists match selected rows by item id.
        String columnName = MessageColumns2.itemId.name();

        // threaded lists select whole conversations
        if ((this instanceof ThreadedMessageAdapter)
            || (this instanceof LabeledMessageAdapter))
        {
            columnName = MessageColumns2.conversationId.name();
        }
        return selection.buildSelection(affixes, columnName, searchString);
    }

    public void setListener(SelectionListener selectionListener)
    {
        listener = selectionListener;
    }

    @Override
    public HashMap<String, String> getCheckedSet()
    {
        // Returns the item keys that the selection has added.
        return selection.getAddedKeys();
    }

}
