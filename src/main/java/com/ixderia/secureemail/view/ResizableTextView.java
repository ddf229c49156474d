/*
 * Text view whose size, resolved from XML attributes and style, is multiplied by the app-wide font
 * size ratio when the view is built.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.DensityUtil;

public class ResizableTextView extends AppCompatTextView {

    public ResizableTextView(Context context) {
        this(context, null);
    }

    /**
     * Only the constructors scale, so later setTextSize calls are applied as given. The
     * one-argument constructor delegates here.
     */
    public ResizableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(DensityUtil.pxToDp(getTextSize()
                * SecureEmailApplication.getFontSizeRatio(), context));
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(DensityUtil.pxToDp(getTextSize()
                * SecureEmailApplication.getFontSizeRatio(), context));
    }
}
