package com.ixderia.secureemail.fragment.base;

import android.os.Bundle;

import com.ixderia.secureemail.fragment.ToolbarFragment;

/**
 * Page of a {@link UnifiedTabsContainer}. The pager shows the options menu of the current page
 * only, and calls onPageSelected each time the page becomes the current one.
 */
public abstract class ViewPagerFragment extends ToolbarFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Called when the user switches to this page, and for the page shown first.
     */
    public abstract void onPageSelected();
}
