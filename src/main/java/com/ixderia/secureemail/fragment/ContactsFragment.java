/*
 * Holds two tabs, contacts and favorites, built in onCreate, with contacts as the default tab. The
 * FAB host given to newInstance is passed on to both child fragments.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.base.UnifiedTabsContainer;
import com.ixderia.secureemail.fragment.contacts.MainActivityContactsFragment;
import com.ixderia.secureemail.fragment.contacts.MainActivityFavoritesFragment;
import com.ixderia.secureemail.util.FabHost;

public class ContactsFragment extends UnifiedTabsContainer {

    private UnifiedTabsContainer.Tab[] mTabs;
    private UnifiedTabsContainer.Tab mContacts;
    private UnifiedTabsContainer.Tab mFavorites;
    private FabHost mFabController;

    public static ContactsFragment newInstance(FabHost fabController) {
        ContactsFragment fragment = new ContactsFragment();

        fragment.setFabController(fabController);

        return fragment;
    }

    /**
     * The host must be set before onCreate, because initTabs passes it to the child fragments;
     * newInstance sets it.
     */
    private void setFabController(FabHost controller) {
        this.mFabController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initTabs();
    }

    private void initTabs() {
        this.mContacts = new UnifiedTabsContainer.Tab(
                R.string.contacts,
                R.drawable.tab_contacts,
                MainActivityContactsFragment.newInstance(this.mFabController));

        this.mFavorites = new UnifiedTabsContainer.Tab(
                R.string.favorites,
                R.drawable.tab_favorites,
                MainActivityFavoritesFragment.newInstance(this.mFabController));

        // The order of this array is the order of the tabs: contacts, then favorites.
        this.mTabs = new UnifiedTabsContainer.Tab[]{ this.mContacts, this.mFavorites };
    }

    @Override
    protected UnifiedTabsContainer.Tab getDefaultTab() {
        return this.mContacts;
    }

    @Override
    protected UnifiedTabsContainer.Tab[] getTabs() {
        return this.mTabs;
    }
}
