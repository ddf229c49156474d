package com.ixderia.secureemail.fragment.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.fragment.ToolbarFragment;

/**
 * Shows the pages returned by getTabs under a tab bar, opening getDefaultTab first. Subclasses
 * build their tabs in onCreate, before the view is created.
 */
public abstract class UnifiedTabsContainer extends ToolbarFragment implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private TabsAdapter mAdapter;

    /**
     * One page of the container: a title, a tab icon and the fragment shown.
     */
    public static class Tab {
        final int mTitleRes;
        final int mIconRes;
        final ViewPagerFragment mFragment;

        public Tab(int titleRes, int iconRes, ViewPagerFragment fragment) {
            mTitleRes = titleRes;
            mIconRes = iconRes;
            mFragment = fragment;
        }
    }

    protected abstract Tab getDefaultTab();

    protected abstract Tab[] getTabs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unified_tabs_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the main screen has no window action bar, so the toolbar is used there alone.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (getActivity() instanceof SEMainActivity) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        Tab[] tabs = getTabs();
        mAdapter = new TabsAdapter(getChildFragmentManager(), tabs);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mPager);
        for (int i = 0; i < tabs.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(tabs[i].mIconRes);
            }
        }

        int defaultPosition = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == getDefaultTab()) {
                defaultPosition = i;
            }
        }
        mPager.setCurrentItem(defaultPosition, false);
        mPager.addOnPageChangeListener(this);
        // The pages are added during the first layout; the shown one is told after that.
        mPager.post(() -> {
            if (isAdded()) {
                onPageSelected(mPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Fragment page = mAdapter.getPage(position);
        if (page instanceof ViewPagerFragment) {
            ((ViewPagerFragment) page).onPageSelected();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Serves the tabs' fragments. After a re-creation the fragment manager hands back the pages
     * it kept, so the pages actually shown are recorded in instantiateItem.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        private final Tab[] mTabs;
        private final Fragment[] mPages;

        TabsAdapter(FragmentManager fm, Tab[] tabs) {
            super(fm);
            mTabs = tabs;
            mPages = new Fragment[tabs.length];
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs[position].mFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            mPages[position] = page;
            return page;
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTabs[position].mTitleRes);
        }

        Fragment getPage(int position) {
            return mPages[position] != null ? mPages[position] : mTabs[position].mFragment;
        }
    }
}
