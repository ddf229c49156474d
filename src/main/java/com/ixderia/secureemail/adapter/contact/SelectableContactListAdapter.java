/*
 * List adapter for picking recipients: each row keeps its section letter and shows the check icon
 * instead of the photo when any of the contact's email addresses is a key in the presenter's
 * selected-contact map. The selection is read only at bind time, so a row changes only after the
 * adapter is notified.
 */
package com.ixderia.secureemail.adapter.contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.ixderia.secureemail.fragment.ContactsPresenter;
import com.ixderia.secureemail.model.JwsContactInfo;

import java.util.List;

public class SelectableContactListAdapter extends ContactListAdapter {

    private final ContactsPresenter presenter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ContactListViewHolder vh = (ContactListViewHolder) viewHolder;
        bindContactViewHolder(vh, i);
    }

    public SelectableContactListAdapter(Context context, ContactsPresenter presenter, ContactItemListener itemListener) {
        super(context, itemListener);
        this.presenter = presenter;
    }

    @Override
    public void bindContactViewHolder(ContactListViewHolder viewHolder, int i) {
        viewHolder.bindWithCheck(getContact(i), isFirstOfLetter(i), hasSelectedEmail(i));
        viewHolder.setItemListener(getItemListener());
    }

    /**
     * Scans the emails in order and stops at the first one found in the selection; an empty array
     * yields false.
     */
    private boolean hasSelectedEmail(int position) {
        JwsContactInfo contact = getContact(position);
        String[] emails = contact.getEmails();
        boolean hasSelected = false;
        for (String email : emails) {
            if (presenter.getSelectedContactList().containsKey(email)) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

}
