package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Color choice in a grid with single choice mode: the grid checks the view of the chosen color,
 * which then fills the inside of its ring as well.
 */
public class CategoriesRingViewCheckable extends CategoriesRingView implements Checkable {
    /**
     * Radius of the filled center as a part of the view's radius.
     */
    private static final float CHECKED_FILL_RATIO = 0.5f;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mChecked;

    public CategoriesRingViewCheckable(Context context) {
        this(context, null);
    }

    public CategoriesRingViewCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] colors = getColors();
        if (mChecked && colors != null && colors.length > 0) {
            mFillPaint.setColor(colors[0]);
            canvas.drawCircle(getCenterX(), getCenterY(), getRadius() * CHECKED_FILL_RATIO, mFillPaint);
        }
    }
}
