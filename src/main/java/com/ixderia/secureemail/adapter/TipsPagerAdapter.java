/*
 * Hands a fixed list of ready-built views to a ViewPager. A page's view is added to the container
 * when it is shown and removed when it is dropped. The view itself is the page key, so
 * isViewFromObject compares by identity.
 */
package com.ixderia.secureemail.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over ready-made tip views, one view per page in list order.
 */
public class TipsPagerAdapter extends PagerAdapter {
    private final List<View> mPages;

    public TipsPagerAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        // A view can have only one parent, so destroyItem must remove it before the page is shown
        // again.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
