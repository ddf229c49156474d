/*
 * Favorites-only grid variant: it creates one ContactGridAdapter, with itself as item listener,
 * and shows it in a two-column grid; page selection and long press do nothing.
 */
package com.ixderia.secureemail.fragment.contacts;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixderia.secureemail.adapter.contact.BaseContactAdapter;
import com.ixderia.secureemail.adapter.contact.ContactGridAdapter;
import com.ixderia.secureemail.model.JwsContactInfo;

/**
 * Base fragment showing favorite contacts in a grid.
 */
public abstract class BaseFavoritesFragment extends BaseContactsFragment
                                            implements BaseContactAdapter.ContactItemListener {

    /**
     * Number of grid columns.
     */
    private static final int DEFAULT_SPAN_COUNT = 2;
    private ContactGridAdapter mAdapter;


    @Override
    public boolean isFavoritesOnly() {
        return true;
    }

    @Override
    protected BaseContactAdapter getAdapter() {
        // Created once and reused, because the base class calls getAdapter for the RecyclerView,
        // for search and for every load, and all of them must reach the same adapter.
        if (mAdapter == null) {
            mAdapter = new ContactGridAdapter(getContext(), this);
        }
        return mAdapter;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(getContext(), DEFAULT_SPAN_COUNT);
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public boolean onItemLongClick(JwsContactInfo contactInfo) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

}
