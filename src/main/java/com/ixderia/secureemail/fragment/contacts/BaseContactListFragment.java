package com.ixderia.secureemail.fragment.contacts;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.adapter.contact.ContactListAdapter;
import com.ixderia.secureemail.model.JwsContactInfo;

/**
 * Base fragment showing all contacts, not only favorites, in a one-column list. Subclasses decide
 * what a click on a contact does.
 */
public abstract class BaseContactListFragment extends BaseContactsFragment
                                              implements BaseContactAdapter.ContactItemListener {

    private ContactListAdapter mAdapter;

    @Override
    public boolean isFavoritesOnly() {
        return false;
    }

    @Override
    protected BaseContactAdapter getAdapter() {
        // Created once, so the view and the loader callbacks share the same adapter.
        if (mAdapter == null) {
            mAdapter = new ContactListAdapter(getContext(), this);
        }
        return mAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public abstract void onItemClick(JwsContactInfo contactInfo);

    @Override
    public boolean onItemLongClick(JwsContactInfo contactInfo) {
        // Long clicks are left unhandled unless a subclass takes them.
        return false;
    }
}
