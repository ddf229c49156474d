/*
 * Holds one contact tile's views and forwards taps on the whole tile to the adapter's
 * ContactItemListener, passing the contact bound last. Binding sets the name, the first-letter
 * text and the photo, and toggles a check mark whose presence also changes the photo's margins.
 */
package com.ixderia.secureemail.adapter.contact;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.LetterImageView;

public class ContactGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final LetterImageView photo;
    private final TextView nameView;
    private final View checkMark;

    /**
     * Null until the first bind; onClick ignores taps before then, as it does when no listener is
     * set.
     */
    private JwsContactInfo contact;
    private BaseContactAdapter.ContactItemListener itemListener;

    public ContactGridViewHolder(View view) {
        super(view);
        photo = (LetterImageView) view.findViewById(R.id.photo);
        photo.setTextSize(photo.getResources().getDimension(R.dimen.tileLetterTextSize));
        nameView = (TextView) view.findViewById(R.id.name);
        checkMark = view.findViewById(R.id.check_mark);
        view.setOnClickListener(this);
    }

    public void bind(JwsContactInfo contact) {
        bindWithCheck(contact, false);
    }

    /**
     * Every view is rewritten on each call, including clearing the photo when there is no URI, so
     * a recycled tile keeps neither the previous contact's image nor its check state.
     */
    void bindWithCheck(JwsContactInfo contact, boolean hasCheck) {
        this.contact = contact;
        nameView.setText(contact.getDisplayNameOrNickname());
        photo.setText(contact.getFirstLetter());
        if (!StringUtils.isNullOrEmpty(contact.photoUri)) {
            photo.setImageURI(Uri.parse(contact.photoUri));
        } else {
            photo.setImageURI(null);
        }

        // With a check mark the photo gets the medium-large padding on all four sides, shrinking
        // it inside the tile; without one only the small padding applies.
        int margin;
        if (hasCheck) {
            checkMark.setVisibility(View.VISIBLE);
            margin = (int) photo.getContext().getResources().getDimension(R.dimen.medium_large_padding);
        } else {
            checkMark.setVisibility(View.GONE);
            margin = (int) photo.getContext().getResources().getDimension(R.dimen.tinny_padding);
        }

        // Assumes the photo's parent gives it MarginLayoutParams, or this cast throws;
        // setLayoutParams is called again so the new margins are laid out.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) photo.getLayoutParams();
        layoutParams.bottomMargin = margin;
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.topMargin = margin;
        photo.setLayoutParams(layoutParams);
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
}
