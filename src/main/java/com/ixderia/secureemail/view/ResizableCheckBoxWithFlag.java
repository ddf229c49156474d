/*
 * Check box that mirrors its state into a separate ImageView. setFlagView supplies the image and
 * setDrawablesAttrs the drawable resource IDs. Each change of checked state, visibility, flag view
 * or drawables calls updateFlagView. It registers itself as the underlying change listener and
 * forwards events to the listener callers set.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ixderia.secureemail.util.UiUtils;

public class ResizableCheckBoxWithFlag extends ResizableCheckBox implements CompoundButton.OnCheckedChangeListener {
    private ImageView mFlagView;
    private CompoundButton.OnCheckedChangeListener mListener;
    private Integer mOnDrawable, mOffDrawable, mGoneDrawable;

    public ResizableCheckBoxWithFlag(Context context) {
        super(context);
        init();
    }

    public ResizableCheckBoxWithFlag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizableCheckBoxWithFlag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Calls the superclass setter because this class's override only stores the caller's
        // listener.
        super.setOnCheckedChangeListener(this);
    }

    /**
     * @param onDrawable  Res Id shown when checked
     * @param offDrawable Res Id shown when unchecked
     */
    public void setDrawablesAttrs(Integer onDrawable, Integer offDrawable) {
        setDrawablesAttrs(onDrawable, offDrawable, null);
    }

    public void setDrawablesAttrs(Integer onDrawable, Integer offDrawable, Integer goneDrawable) {
        mOnDrawable = onDrawable;
        mOffDrawable = offDrawable;
        mGoneDrawable = goneDrawable;
        updateFlagView();
    }

    public void setFlagView(ImageView flagView) {
        mFlagView = flagView;
        updateFlagView();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateFlagView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateFlagView();
    }

    /**
     * The gone drawable comes first, then checked, then unchecked. A checked box with no on
     * drawable shows the off drawable, and with nothing matching the image stays as it is. The
     * null check covers setChecked calls from the superclass constructor, which run before a flag
     * view exists.
     */
    private void updateFlagView() {
        if (mFlagView != null) {
            if (getVisibility() == View.GONE && mGoneDrawable != null) {
                mFlagView.setImageDrawable(UiUtils.getThemeDrawable(getContext(), mGoneDrawable));
            } else if (isChecked() && mOnDrawable != null) {
                mFlagView.setImageDrawable(UiUtils.getThemeDrawable(getContext(), mOnDrawable));
            } else if (mOffDrawable != null) {
                mFlagView.setImageDrawable(UiUtils.getThemeDrawable(getContext(), mOffDrawable));
            }
        }
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Stored rather than registered, so onCheckedChanged can update the flag before
        // forwarding.
        mListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        updateFlagView();
        if (mListener != null) mListener.onCheckedChanged(compoundButton, b);
    }
}
