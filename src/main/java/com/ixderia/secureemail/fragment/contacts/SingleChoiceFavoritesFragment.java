package com.ixderia.secureemail.fragment.contacts;

import com.ixderia.secureemail.adapter.contact.ContactSourceType;
import com.ixderia.secureemail.fragment.SelectContactFragment;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.model.JwsContactInfo;

/**
 * A contacts fragment which holds implementation to select a single contact.
 */
public class SingleChoiceFavoritesFragment extends BaseFavoritesFragment {

    private SelectContactFragment.OnContactSelectedListener mOnContactSelectedListener;

    /**
     * The listener is stored through the setter. onItemClick calls it without a null check, so it
     * must be set first.
     */
    public static ViewPagerFragment newInstance(SelectContactFragment.OnContactSelectedListener onContactSelectedListener) {
        final SingleChoiceFavoritesFragment fragment = new SingleChoiceFavoritesFragment();
        fragment.setOnContactSelectedListener(onContactSelectedListener);

        return fragment;
    }

    public void setOnContactSelectedListener(SelectContactFragment.OnContactSelectedListener onContactSelectedListener) {
        this.mOnContactSelectedListener = onContactSelectedListener;
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        // Exchange contacts go to the listener as they are.
        if (getDataType() == ContactSourceType.exchange) {
            mOnContactSelectedListener.onContactSelected(contactInfo);
        } else {
            // Other contacts are fetched again by _id from the device contacts, and the listener
            // receives the record loaded there.
            mOnContactSelectedListener.onContactSelected(JwsContactInfo.getFromDeviceContacts(getContext(), contactInfo._id));
        }
    }

    /**
     * Holds implementation to not to skip contacts without having emails.
     * @return always false not to skip the contacts without emails.
     */
    @Override
    public boolean isWithEmailsOnly() {
        return false;
    }
}
