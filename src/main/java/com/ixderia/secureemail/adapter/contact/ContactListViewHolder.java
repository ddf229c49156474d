/*
 * Holds one contact row and binds its name, optional company and title, a section letter, and
 * either the photo or a check icon. Click and long-click on the row go to the adapter's
 * ContactItemListener with the contact bound last; the long-click result decides whether the press
 * is consumed.
 */
package com.ixderia.secureemail.adapter.contact;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.RoundedImageView;

public class ContactListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private RoundedImageView photo;
    private TextView nameView;
    private TextView companyView;
    private TextView titleView;
    private TextView firstCharView;

    private JwsContactInfo contact;
    private BaseContactAdapter.ContactItemListener itemListener;

    ContactListViewHolder(View view) {
        super(view);
        photo = (RoundedImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        companyView = (TextView) view.findViewById(R.id.company);
        titleView = (TextView) view.findViewById(R.id.title);
        firstCharView = (TextView) view.findViewById(R.id.first_char);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    void bind(JwsContactInfo contact, boolean firstOfLetter) {
        bindWithCheck(contact, firstOfLetter, false);
    }

    /**
     * Each branch writes or hides its view so recycled rows carry nothing over; an empty company
     * or title is hidden with GONE, which also collapses its space.
     */
    void bindWithCheck(JwsContactInfo contact, boolean firstOfLetter, boolean hasCheck) {
        this.contact = contact;
        nameView.setText(contact.getDisplayNameOrNickname());
        if (StringUtils.isNullOrEmpty(contact.companyName)) {
            companyView.setVisibility(View.GONE);
        } else {
            companyView.setVisibility(View.VISIBLE);
            companyView.setText(contact.companyName);
        }
        if (StringUtils.isNullOrEmpty(contact.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(contact.title);
        }
        // For rows after the first of their letter the letter view is given empty text rather than
        // hidden.
        firstCharView.setText(firstOfLetter ? contact.getFirstLetter() : "");
        // When checked, the check icon replaces the photo entirely; the photo returns on the next
        // unchecked bind.
        if (hasCheck) {
            photo.setImageDrawable(UiUtils.getThemeDrawable(photo.getContext(), R.attr.iconCheckCircle));
        } else {
            if (!StringUtils.isNullOrEmpty(contact.photoUri)) {
                photo.setImageURI(Uri.parse(contact.photoUri));
            } else {
                photo.setImageURI(null);
            }
        }
    }

    public void setItemListener(BaseContactAdapter.ContactItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(View view) {
        if (itemListener != null && contact != null) {
            itemListener.onItemClick(contact);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (itemListener != null && contact != null) {
            return itemListener.onItemLongClick(contact);
        }
        return false;
    }

}
