/*
 * Contacts list page for choosing several recipients at once. The selection lives in the
 * presenter's selected-contact map, keyed by address with the display name as value, and the
 * adapter is built with the same presenter. A tap on a contact with several addresses opens a
 * dialog that is pre-ticked from the map and writes its ticks and unticks back. Any other tap
 * toggles the contact's first non-null address. The presenter has to be set before getAdapter
 * first runs, because the adapter is created lazily with it.
 */
package com.ixderia.secureemail.fragment.contacts;

import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.adapter.contact.SelectableContactListAdapter;
import com.ixderia.secureemail.fragment.ContactsPresenter;
import com.ixderia.secureemail.fragment.dialog.SelectEmailsDialog;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

/**
 * Holds implementation for selection of multiple contacts at a time.
 */
public class MultiChoiceContactsFragment extends BaseContactListFragment {

    /**
     * Created on the first getAdapter call; the dialog callback and switchCheck use it directly,
     * so they rely on that call having happened.
     */
    SelectableContactListAdapter mAdapter;
    ContactsPresenter mContactsPresenter;

    public static MultiChoiceContactsFragment newInstance(ContactsPresenter presenter) {
        final MultiChoiceContactsFragment fragment = new MultiChoiceContactsFragment();
        fragment.setContactsPresenter(presenter);

        return fragment;
    }

    @Override
    protected BaseContactAdapter getAdapter() {
        // Builds the adapter once and reuses it afterwards, so a later setContactsPresenter does
        // not reach an adapter that already exists.
        if (mAdapter == null) {
            mAdapter = new SelectableContactListAdapter(getContext(), mContactsPresenter, this);
        }

        return mAdapter;
    }

    private void showEmailSelectionDialog(final JwsContactInfo contactInfo) {
        SelectEmailsDialog.select((BaseActivity) getActivity(), contactInfo, new SelectEmailsDialog.EmailSelectionListener() {
            @Override
            public void onSelect(JwsContactInfo contactInfo, String[] emails, boolean[] selected) {
                // Ticked addresses are added as address to name and unticked ones removed, so only
                // this contact's addresses change and entries for other contacts stay as they
                // were.
                for (int i = 0; i < emails.length; i++) {
                    if (selected[i]) {
                        mContactsPresenter.getSelectedContactList().put(emails[i], contactInfo.getDisplayNameOrNickname());
                    } else {
                        mContactsPresenter.getSelectedContactList().remove(emails[i]);
                    }
                }

                // Redraws the whole list, because the dialog may have changed several entries; a
                // single toggle refreshes only one contact.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean[] getSelectedEmails(JwsContactInfo contactInfo, String[] emails) {
                // Ticks each address already in the map, so reopening the dialog shows the earlier
                // choices.
                final boolean[] selected = new boolean[emails.length];

                for (int i = 0; i < emails.length; i++) {
                    selected[i] = mContactsPresenter.getSelectedContactList().containsKey(emails[i]);
                }

                return selected;
            }
        });
    }

    public void setContactsPresenter(ContactsPresenter presenter) {
        this.mContactsPresenter = presenter;
    }

    private String getEmail(JwsContactInfo contactInfo) {
        // Returns the first non-null slot. With email1 null and email2 "b@x" it returns "b@x", and
        // with all three null it returns null.
        return contactInfo.email1Address != null ? contactInfo.email1Address : (contactInfo.email2Address != null ? contactInfo.email2Address : contactInfo.email3Address);
    }

    private void switchCheck(JwsContactInfo contactInfo) {
        final String defaultEmail = getEmail(contactInfo);
        // A contact with no address has nothing to toggle.
        if (defaultEmail == null) {
            return;
        }

        // Adds the address, keyed to the contact's name, when it is absent and removes it when it
        // is present, so a second tap undoes the first.
        if (!mContactsPresenter.getSelectedContactList().containsKey(defaultEmail)) {
            mContactsPresenter.getSelectedContactList().put(defaultEmail, contactInfo.getDisplayNameOrNickname());
        } else {
            mContactsPresenter.getSelectedContactList().remove(defaultEmail);
        }

        // Redraws only this contact's item.
        mAdapter.refreshContact(contactInfo);
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        // A contact with several addresses needs a dialog to choose which ones to include. Zero or
        // one address falls through to a plain toggle, which does nothing when there is no address.
        if (contactInfo.getEmailCount() > 1) {
            showEmailSelectionDialog(contactInfo);
        } else {
            switchCheck(contactInfo);
        }
    }
}
