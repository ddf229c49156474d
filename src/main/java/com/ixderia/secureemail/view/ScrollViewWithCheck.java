/*
 * Scroll view that tells a listener about each scroll change that leaves the bottom of its last
 * child at or above the bottom of the visible area.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithCheck extends ScrollView {

    private OnScrollReachedBottomListener mListener;

    public ScrollViewWithCheck(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewWithCheck(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithCheck(final Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
        // diff is the last child's bottom minus the bottom of the scrolled viewport. A child
        // bottom of 1000 with height 400 and scrollY 600 gives 0, which counts as reached. The
        // listener fires on every scroll change while this holds, not just once.
        final View view = this.getChildAt(this.getChildCount() - 1);
        final int diff =
                view.getBottom() - (this.getHeight() + this.getScrollY());
        if ((diff <= 0) && (mListener != null)) {
                mListener.onReachBottom();
            }
        super.onScrollChanged(x, y, oldx, oldy);
    }

    public void setOnScrollReachedBottomListener(OnScrollReachedBottomListener listener) {
        mListener = listener;
    }

    public interface OnScrollReachedBottomListener {

        public void onReachBottom();
    }
}
