package com.ixderia.secureemail.fragment.contacts;

import com.ixderia.secureemail.adapter.contact.ContactSourceType;
import com.ixderia.secureemail.fragment.SelectContactFragment;
import com.ixderia.secureemail.model.JwsContactInfo;

/**
 * A contacts fragment which holds implementation to select a single contact.
 */
public class SingleChoiceContactsFragment extends BaseContactListFragment {

    private SelectContactFragment.OnContactSelectedListener mOnContactSelectedListener;

    /**
     * The selection listener is kept in a field and must be set, as here, before any item is
     * clicked.
     */
    public static SingleChoiceContactsFragment newInstance(SelectContactFragment.OnContactSelectedListener onContactSelectedListener) {
        final SingleChoiceContactsFragment fragment = new SingleChoiceContactsFragment();
        fragment.setOnContactSelectedListener(onContactSelectedListener);

        return fragment;
    }

    public void setOnContactSelectedListener(SelectContactFragment.OnContactSelectedListener onContactSelectedListener) {
        this.mOnContactSelectedListener = onContactSelectedListener;
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        // Exchange contacts are passed on unchanged. Any other source is reloaded by _id from the
        // device contacts before being handed to the listener.
        if (getDataType() == ContactSourceType.exchange) {
            mOnContactSelectedListener.onContactSelected(contactInfo);
        } else {
            // load the full contact from the device contacts
            mOnContactSelectedListener.onContactSelected(JwsContactInfo.getFromDeviceContacts(getContext(), contactInfo._id));
        }
    }

    /**
     * Overrides so that the contacts without any emails are shown in list.
     * @return always false not to skip the contacts without emails.
     */
    @Override
    public boolean isWithEmailsOnly() {
        return false;
    }
}
