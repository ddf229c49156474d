/*
 * Multi-choice counterpart of the contact picker: two tabs, contacts and favorites, whose list
 * fragments both receive the same ContactsPresenter, so addresses checked in either tab end up in
 * one place. The presenter must be set, through newInstance or setContactsPresenter, before
 * onCreate, since initTabs passes it to the child fragments at that point. Setting it later does
 * not reach tabs already built.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.base.UnifiedTabsContainer;
import com.ixderia.secureemail.fragment.contacts.MultiChoiceContactsFragment;
import com.ixderia.secureemail.fragment.contacts.MultiChoiceFavoritesFragment;

public class SelectEmailsFragment extends UnifiedTabsContainer{
    private Tab[] mTabs;
    private Tab mContacts;
    private Tab mFavorites;
    private ContactsPresenter mContactsPresenter;

    public static SelectEmailsFragment newInstance(ContactsPresenter presenter) {
        SelectEmailsFragment fragment = new SelectEmailsFragment();
        fragment.setContactsPresenter(presenter);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.se_contact_list_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Creates the Tab objects in the order the container shows them; the contacts tab is also the
     * default.
     */
    private void initTabs() {
        mContacts = new Tab(R.string.contacts, R.drawable.tab_contacts, MultiChoiceContactsFragment.newInstance(mContactsPresenter));
        mFavorites = new Tab(R.string.favorites, R.drawable.tab_favorites, MultiChoiceFavoritesFragment.newInstance(mContactsPresenter));
        mTabs = new Tab[]{mContacts, mFavorites};
    }

    @Override
    protected Tab getDefaultTab() {
        return mContacts;
    }

    @Override
    protected Tab[] getTabs() {
        return mTabs;
    }

    public void setContactsPresenter(ContactsPresenter mContactsPresenter) {
        this.mContactsPresenter = mContactsPresenter;
    }
}
