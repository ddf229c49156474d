/*
 * Row-style contact adapter: each visible contact is inflated from the list item layout and bound
 * with a flag telling whether it starts a new first letter, so the holder can show a section
 * letter. Creation and binding go through public methods that the selectable subclass overrides.
 */
package com.ixderia.secureemail.adapter.contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.RoundedImageView;

public class ContactListAdapter extends BaseContactAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ContactListViewHolder vh = (ContactListViewHolder) viewHolder;
        bindContactViewHolder(vh, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createContactViewHolder(viewGroup, i);
    }

    public ContactListAdapter(Context context, ContactItemListener itemListener) {
        super(context, itemListener);
    }

    public ContactListViewHolder createContactViewHolder(ViewGroup viewGroup, int i) {
        View view = getInflater().inflate(R.layout.contact_list_item, viewGroup, false);
        RoundedImageView rii = (RoundedImageView) view.findViewById(R.id.photo);
        // The default circular avatar is read from a theme attribute of the parent's context, so
        // it follows the current theme.
        rii.setDefaultAvatar(UiUtils.getThemeDrawable(viewGroup.getContext(), R.attr.defaultAvatarCircle));
        return new ContactListViewHolder(view);
    }

    public void bindContactViewHolder(ContactListViewHolder viewHolder, int i) {
        viewHolder.bind(getContact(i), isFirstOfLetter(i));
        viewHolder.setItemListener(getItemListener());
    }

}
