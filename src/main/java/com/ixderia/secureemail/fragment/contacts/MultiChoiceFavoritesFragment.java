/*
 * Favorites grid for choosing several recipients at once, with the same selection flow as the
 * multi-choice contacts list. Selections live in the presenter's map from address to display name,
 * which the grid adapter also receives. A tap on a contact with more than one address opens a
 * dialog that is pre-ticked from the map and writes each tick or untick back. Any other tap
 * toggles the first non-null of the contact's three address slots. newInstance sets the presenter,
 * which getAdapter needs when it lazily builds the adapter.
 */
package com.ixderia.secureemail.fragment.contacts;

import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.adapter.contact.SelectableContactGridAdapter;
import com.ixderia.secureemail.fragment.ContactsPresenter;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.fragment.dialog.SelectEmailsDialog;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

/**
 * Holds implementation for the contacts classes which holds multiple choice contacts.
 */
public class MultiChoiceFavoritesFragment extends BaseFavoritesFragment {
    /**
     * Set only by getAdapter; the dialog callback and switchCheck call it directly.
     */
    SelectableContactGridAdapter mAdapter;
    ContactsPresenter mContactsPresenter;

    public static ViewPagerFragment newInstance(ContactsPresenter presenter) {
        final MultiChoiceFavoritesFragment fragment = new MultiChoiceFavoritesFragment();
        fragment.setContactsPresenter(presenter);

        return fragment;
    }

    @Override
    protected BaseContactAdapter getAdapter() {
        // Built once and reused, with the presenter that is current at that moment.
        if (mAdapter == null) {
            mAdapter = new SelectableContactGridAdapter(getContext(), mContactsPresenter, this);
        }

        return mAdapter;
    }

    private void showEmailSelectionDialog(final JwsContactInfo contactInfo) {
        SelectEmailsDialog.select((BaseActivity) getActivity(), contactInfo, new SelectEmailsDialog.EmailSelectionListener() {
            @Override
            public void onSelect(JwsContactInfo contactInfo, String[] emails, boolean[] selected) {
                // For each index, a tick puts address to name and an untick removes the address,
                // leaving other contacts' entries untouched.
                for (int i = 0; i < emails.length; i++) {
                    if (selected[i]) {
                        mContactsPresenter.getSelectedContactList().put(emails[i], contactInfo.getDisplayNameOrNickname());
                    } else {
                        mContactsPresenter.getSelectedContactList().remove(emails[i]);
                    }
                }

                // Refreshes the whole grid, since the dialog may have changed several addresses at
                // once.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean[] getSelectedEmails(JwsContactInfo contactInfo, String[] emails) {
                // A box starts ticked when its address is already a key in the map.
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
        // Example: with slot 1 null and slot 2 "b@x" this returns "b@x", and with every slot null
        // it returns null.
        return contactInfo.email1Address != null ? contactInfo.email1Address : (contactInfo.email2Address != null ? contactInfo.email2Address : contactInfo.email3Address);
    }

    private void switchCheck(JwsContactInfo contactInfo) {
        final String defaultEmail = getEmail(contactInfo);

        // Toggles the entry: the first tap adds the address with the contact's name and the next
        // tap removes it.
        if (!mContactsPresenter.getSelectedContactList().containsKey(defaultEmail)) {
            mContactsPresenter.getSelectedContactList().put(defaultEmail, contactInfo.getDisplayNameOrNickname());
        } else {
            mContactsPresenter.getSelectedContactList().remove(defaultEmail);
        }

        // Refreshes only the tapped contact rather than the whole grid.
        mAdapter.refreshContact(contactInfo);
    }

    @Override
    public void onItemClick(JwsContactInfo contactInfo) {
        // Only a contact with two or more addresses needs the dialog to choose among them.
        if (contactInfo.getEmailCount() > 1) {
            showEmailSelectionDialog(contactInfo);
        } else {
            switchCheck(contactInfo);
        }
    }
}
