/*
 * Multi-entry auto-complete text field whose text size is scaled once, when the view is built, by
 * the app-wide font size ratio.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.util.AttributeSet;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.DensityUtil;

public class ResizableMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {

    public ResizableMultiAutoCompleteTextView(Context context) {
        this(context, null);
    }

    /**
     * Multiplies the pixel size resolved from attrs and style by the ratio, then converts it with
     * DensityUtil.pxToDp before setTextSize applies it. The one-argument constructor delegates
     * here, so scaling runs once.
     */
    public ResizableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(DensityUtil.pxToDp(getTextSize()
                * SecureEmailApplication.getFontSizeRatio(), context));
    }

    public ResizableMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(DensityUtil.pxToDp(getTextSize()
                * SecureEmailApplication.getFontSizeRatio(), context));
    }
}
