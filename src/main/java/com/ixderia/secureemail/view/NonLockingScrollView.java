package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that lets WebView children receive touch events until the
 * ScrollView itself starts a drag.
 */

public class NonLockingScrollView extends ScrollView {

    private boolean mInCustomDrag = false;
    private final ArrayList<View> mChildrenNeedingAllTouches = new ArrayList<>();
    private boolean mSkipWebViewScroll = true;

    public NonLockingScrollView(Context context) {
        super(context);
    }

    public NonLockingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonLockingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result;

        if (getActionMasked(event) == MotionEvent.ACTION_UP && mInCustomDrag) {
            // Ensure that the event finishes the custom drag operation.
            mInCustomDrag = false;
            onTouchEvent(event);
            result = true;
        } else if (mInCustomDrag || isEventOverChild(event, mChildrenNeedingAllTouches)) {
            // We return false to indicate that we haven't taken the event, so that it will carry on
            // being dispatched.
            mInCustomDrag = super.onInterceptTouchEvent(event);
            if (mInCustomDrag) {
                onTouchEvent(event);
            }
            result = false;
        } else {
            result = super.onInterceptTouchEvent(event);
        }

        return result;
    }

    private int getActionMasked(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        excludeChildrenFromInterceptions(this);
    }

    private void excludeChildrenFromInterceptions(View view) {
        if (view instanceof WebView) {
            mChildrenNeedingAllTouches.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                excludeChildrenFromInterceptions(viewGroup.getChildAt(i));
            }
        }
    }

    private boolean isEventOverChild(MotionEvent event, ArrayList<View> relevantChildren) {
        int actionIndex = event.getActionIndex();
        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);

        x += getScrollX();
        y += getScrollY();

        boolean xy = false;
        for (View view : relevantChildren) {
            if (canViewReceivePointerEvents(view)) {
                view.getHitRect(sHitFrame);
                if (sHitFrame.contains((int) x, (int) y)) {
                    xy = true;
                    break;
                }
            }
        }
        return xy;
    }

    /// Reused hit rectangle for isEventOverChild().
    private final Rect sHitFrame = new Rect();

    /**
     * @param view The View to be Hit Tested.
     * @return <code>true</code> If the view is visible or has an animation.
     */
    private static boolean canViewReceivePointerEvents(View view) {
        return view.getVisibility() == VISIBLE || view.getAnimation() != null;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (mSkipWebViewScroll && focused instanceof MessageWebView &&
                focused.getGlobalVisibleRect(new Rect())) {
            // The first time a visible message view takes focus, skip scrolling to it and
            // pass the focus request on to the parent.
            mSkipWebViewScroll = false;
            super.requestChildFocus(child, child);
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestChildFocus(this, focused);
            }
        } else {
            super.requestChildFocus(child, focused);
        }
    }
}
