/*
 * Scales the check box text once at construction by the app-wide font size ratio. The size in
 * pixels is multiplied, passed through DensityUtil.pxToDp, then set with setTextSize, which reads
 * sp.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.DensityUtil;

public class ResizableCheckBox extends AppCompatCheckBox {
    public ResizableCheckBox(Context context) {
        // Delegates, so the scaling runs only once.
        this(context, null);
    }

    public ResizableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextSize(DensityUtil.pxToDp(getTextSize() *
                SecureEmailApplication.getFontSizeRatio(), context));
    }

    public ResizableCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setTextSize(DensityUtil.pxToDp(getTextSize() *
                SecureEmailApplication.getFontSizeRatio(), context));
    }
}
