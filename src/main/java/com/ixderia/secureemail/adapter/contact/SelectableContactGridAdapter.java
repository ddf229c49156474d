/*
 * Grid adapter for picking recipients: a tile shows its check mark when any of the contact's email
 * addresses is a key in the presenter's selected-contact map. The selection is read only at bind
 * time, so after it changes the adapter must be notified, for example through refreshContact, for
 * the tile to update.
 */
package com.ixderia.secureemail.adapter.contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.ixderia.secureemail.fragment.ContactsPresenter;
import com.ixderia.secureemail.model.JwsContactInfo;

import java.util.List;

public class SelectableContactGridAdapter extends ContactGridAdapter {

    private final ContactsPresenter presenter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ContactGridViewHolder vh = (ContactGridViewHolder) viewHolder;
        bindTileViewHolder(vh, i);
    }

    public SelectableContactGridAdapter(Context context, ContactsPresenter presenter, ContactItemListener itemListener) {
        super(context, itemListener);
        this.presenter = presenter;
    }

    @Override
    public void bindTileViewHolder(ContactGridViewHolder viewHolder, int i) {
        viewHolder.bindWithCheck(getContact(i), hasSelectedEmail(i));
        viewHolder.setItemListener(getItemListener());
    }

    /**
     * Stops at the first selected address; a contact whose email array is empty is never marked.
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
