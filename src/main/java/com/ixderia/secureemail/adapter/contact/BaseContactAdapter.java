/*
 * Holds a RecyclerView's contacts in two lists: every contact read from the last cursor, and the
 * subset currently shown. loadContacts or loadContactsFiltered refill the full list from a Cursor,
 * then copy it, whole or filtered by filterContacts, into the visible list. Every position-based
 * call, from getItemCount to getContact, reads only the visible list. Subclasses supply the view
 * holders and use getContact, isFirstOfLetter, the inflater and the shared item listener when
 * binding.
 */
package com.ixderia.secureemail.adapter.contact;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.ixderia.secureemail.contacts.ContactsQueries;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseContactAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<JwsContactInfo> allContacts = new ArrayList<>();
    /**
     * Positions handed to the RecyclerView index this list. It is a separate list filled by
     * copying, so clearing it in setVisibleContacts(allContacts) does not empty the full list
     * before the copy.
     */
    private ArrayList<JwsContactInfo> visibleContacts = new ArrayList<>();
    private ContactItemListener itemListener;

    public interface ContactItemListener {
        void onItemClick(JwsContactInfo contact);
        boolean onItemLongClick(JwsContactInfo contact);
    }

    public BaseContactAdapter(Context context, ContactItemListener itemListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
    }

    /**
     * Matches by reference, not equals, so only the exact object held in the visible list triggers
     * notifyItemChanged; a contact hidden by the current filter is ignored.
     */
    public void refreshContact(JwsContactInfo contactInfo) {
        for (int i = 0; i < this.visibleContacts.size(); i++) {
            if (this.visibleContacts.get(i) == contactInfo) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Case-insensitive: for first letters a, B, b the positions give true, true, false. Position 0
     * is always true, which short-circuits before index -1 would be read.
     */
    protected boolean isFirstOfLetter(int position) {
        return position == 0 || !getContact(position).getFirstLetter().equalsIgnoreCase(getContact(position - 1).getFirstLetter());
    }

    @Override
    public int getItemCount() {
        return visibleContacts.size();
    }

    @Override
    public long getItemId(int i) {
        return getContact(i)._id;
    }

    /**
     * A null cursor leaves both lists untouched but still notifies the view. Rows are sorted by
     * name here, and any earlier filter is dropped because all contacts become visible.
     */
    public void loadContacts(Cursor cursor) {
        if (cursor != null) {
            allContacts.clear();
            if (cursor.moveToFirst()) {
                do {
                    JwsContactInfo contactInfo = JwsContactUtil.buildFromDBCursor(cursor);
                    allContacts.add(contactInfo);
                } while (cursor.moveToNext());
            }
            Collections.sort(allContacts, ContactNameComparator.getInstance());
            setVisibleContacts(allContacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike loadContacts, no sort happens here and a null cursor skips the refresh and the notify
     * entirely; the order is whatever parseContacts returns.
     */
    public void loadContactsFiltered(Cursor cursor, boolean selectable, String what) {
        if (cursor != null) {
            allContacts.clear();
            allContacts.addAll(ContactsQueries.parseContacts(cursor, selectable));
            filterContacts(what);
        }
    }

    /**
     * Returns the number of matches, but 0 when the text is null or empty even though every
     * contact is then shown.
     */
    public int filterContacts(String what) {
        int counter = 0;
        if (StringUtils.isNullOrEmpty(what)) {
            setVisibleContacts(allContacts);
        } else { // filtered
            ArrayList<JwsContactInfo> contactsFiltered = new  ArrayList<JwsContactInfo>();
            for (JwsContactInfo ci : allContacts) {
                if (ci.contains(what)) {
                    contactsFiltered.add(ci);
                    counter++;
                }
            }
            setVisibleContacts(contactsFiltered);
        }
        notifyDataSetChanged();
        return counter;
    }

    private void setVisibleContacts(ArrayList<JwsContactInfo> contacts) {
        visibleContacts.clear();
        visibleContacts.addAll(contacts);
    }

    public int getTotalContactCount() {
        return allContacts.size();
    }

    public JwsContactInfo getContact(int position) {
        return visibleContacts.get(position);
    }

    protected ContactItemListener getItemListener() {
        return itemListener;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }
}
