/*
 * Hosts a two-tab picker, contacts and favorites, for choosing a single contact, on top of
 * UnifiedTabsContainer's tab handling. The listener given to newInstance is stored before the
 * fragment is created. onCreate then hands it to both single-choice child fragments, so a pick in
 * either tab reaches the same callback. The contacts tab is the one shown first.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.base.UnifiedTabsContainer;
import com.ixderia.secureemail.fragment.contacts.SingleChoiceContactsFragment;
import com.ixderia.secureemail.fragment.contacts.SingleChoiceFavoritesFragment;
import com.ixderia.secureemail.model.JwsContactInfo;

public class SelectContactFragment extends UnifiedTabsContainer {

    private Tab[] mTabs;
    private Tab mContacts;
    private Tab mFavorites;

    private OnContactSelectedListener mListener;

    /**
     * The listener is set on the new instance directly rather than through arguments. It must be
     * in place before onCreate, because initTabs reads mListener there.
     */
    public static SelectContactFragment newInstance(OnContactSelectedListener listener) {
        SelectContactFragment fragment = new SelectContactFragment();
        fragment.setOnContactSelectedListener(listener);
        return fragment;
    }

    private void setOnContactSelectedListener(OnContactSelectedListener listener) {
        this.mListener = listener;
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
     * Both tabs are built once per onCreate and kept in fields, so getTabs and getDefaultTab
     * return the same Tab objects the container already holds.
     */
    private void initTabs() {
        mContacts = new Tab(R.string.contacts, R.drawable.tab_contacts, SingleChoiceContactsFragment.newInstance(mListener));
        mFavorites = new Tab(R.string.favorites, R.drawable.tab_favorites, SingleChoiceFavoritesFragment.newInstance(mListener));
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

    /**
     * Callback fired by either child list with the contact the user picked.
     */
    public interface OnContactSelectedListener {
        void onContactSelected(JwsContactInfo contact);
    }

}
