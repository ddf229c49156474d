/*
 * Tile-style contact adapter: each visible contact is inflated from the grid tile layout and bound
 * through ContactGridViewHolder with no check mark. onCreateViewHolder and onBindViewHolder
 * forward to public create and bind methods, so a subclass can change binding alone.
 */
package com.ixderia.secureemail.adapter.contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;

public class ContactGridAdapter extends BaseContactAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ContactGridViewHolder vh = (ContactGridViewHolder) viewHolder;
        bindTileViewHolder(vh, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createTileViewHolder(viewGroup, i);
    }

    public ContactGridAdapter(Context context, ContactItemListener itemListener) {
        super(context, itemListener);
    }

    public ContactGridViewHolder createTileViewHolder(ViewGroup viewGroup, int i) {
        View view = getInflater().inflate(R.layout.contact_gridview_tile, viewGroup, false);
        return new ContactGridViewHolder(view);
    }

    /**
     * The listener is set on every bind because holders are recycled across positions.
     */
    public void bindTileViewHolder(ContactGridViewHolder viewHolder, int i) {
        viewHolder.bind(getContact(i));
        viewHolder.setItemListener(getItemListener());
    }

}
