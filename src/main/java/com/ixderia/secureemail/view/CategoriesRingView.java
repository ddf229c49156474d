package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the colors of a message's categories as equal arcs of one ring. With no colors nothing is
 * drawn.
 */
public class CategoriesRingView extends View {
    /**
     * Width of the ring as a part of the view's radius.
     */
    private static final float RING_WIDTH_RATIO = 0.35f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int[] mColors;

    public CategoriesRingView(Context context) {
        this(context, null);
    }

    public CategoriesRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        setColors(new int[]{color});
    }

    /**
     * Null or an empty array clears the ring.
     */
    public void setColors(int[] colors) {
        mColors = colors;
        invalidate();
    }

    protected int[] getColors() {
        return mColors;
    }

    /**
     * Radius of the ring's outer edge.
     */
    protected float getRadius() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(width, height) / 2f;
    }

    protected float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    protected float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getRadius();
        if (mColors == null || mColors.length == 0 || radius <= 0) {
            return;
        }
        float strokeWidth = radius * RING_WIDTH_RATIO;
        // The stroke is centred on the oval, so the oval is inset by half the stroke.
        float ovalRadius = radius - strokeWidth / 2f;
        mBounds.set(getCenterX() - ovalRadius, getCenterY() - ovalRadius,
                getCenterX() + ovalRadius, getCenterY() + ovalRadius);
        mPaint.setStrokeWidth(strokeWidth);

        // Arcs start at the top and go clockwise, one per color: two colors give two halves.
        float sweep = 360f / mColors.length;
        for (int i = 0; i < mColors.length; i++) {
            mPaint.setColor(mColors[i]);
            canvas.drawArc(mBounds, -90f + i * sweep, sweep, false, mPaint);
        }
    }
}
