/*
 * Password field with an eye icon at its right edge. Holding a finger on the icon shows the text
 * in plain form, and lifting or cancelling the touch masks it again. Extra right padding reserves
 * the icon area, and drawableStateChanged reapplies it after each drawable-state change. The
 * cursor and selection are saved and restored around each change of transformation.
 */
package com.ixderia.widget.passwordedittext;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

public class AppCompatPasswordEditText extends AppCompatEditText {

    private Drawable hideIcon;
    private Drawable showIcon;
    private int drawablePadding;
    /**
     * True only between a press on the icon and the matching release or cancel.
     */
    private boolean passwordVisible;
    private final PasswordTransformationMethod passwordTransformation = new PasswordTransformationMethod();
    private final SingleLineTransformationMethod singleLineTransformation = new SingleLineTransformationMethod();
    /**
     * Right padding after init has added space for the icon; both touch hit-testing and
     * drawableStateChanged use it.
     */
    private int rightPadding;

    public AppCompatPasswordEditText(Context context) {
        this(context, null);
    }

    public AppCompatPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppCompatPasswordEditText(Context context, AttributeSet attrs, int defStyleAtr) {
        super(context, attrs, defStyleAtr);
        init();
    }

    /**
     * setCompoundDrawables uses each drawable's current bounds, so both icons get their intrinsic
     * size first or they would draw with empty bounds.
     */
    private void init() {
        showIcon = getResources().getDrawable(PasswordResources.PasswordDrawables.ic_show_password);
        hideIcon = getResources().getDrawable(PasswordResources.PasswordDrawables.ic_hide_password);
        showIcon.setBounds(0, 0, showIcon.getIntrinsicWidth(), showIcon.getIntrinsicHeight());
        hideIcon.setBounds(0, 0, hideIcon.getIntrinsicWidth(), hideIcon.getIntrinsicHeight());
        // Converts 4 dp to pixels; at a display density of 2.0 this gives 8 px.
        drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setTypeface(Typeface.DEFAULT);
        setTransformationMethod(passwordTransformation);
        setCompoundDrawables(null, null, showIcon, null);
        setCompoundDrawablePadding(drawablePadding);
        // Grows the existing right padding by twice the icon gap; 12 px plus 2 × 8 px gives 28 px.
        rightPadding = getPaddingRight() + drawablePadding * 2;
        setPadding(getPaddingLeft(), getPaddingTop(), rightPadding, getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index so multi-touch variants map to the plain action values.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // On an empty field the press falls through to the base class, so nothing is
                // revealed.
                if (this.length() == 0) {
                    // Don't handle touch action if user uses passwordcompat on empty field
                    break;
                }
                float x = event.getX();
                // With width 600, icon width 48 and rightPadding 28, presses where 524 ≤ x ≤ 572
                // count as hitting the icon.
                int iconWidth = showIcon.getIntrinsicWidth() + rightPadding;
                if (x >= (getWidth() - iconWidth) && x <= (getWidth() - rightPadding)) {
                    setCompoundDrawables(null, null, hideIcon, null);
                    setCompoundDrawablePadding(drawablePadding);
                    setTransformationMethodImpl(singleLineTransformation);
                    passwordVisible = true;
                    // Consuming the press keeps it away from the base class, so that press does
                    // not reach its normal touch handling.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A release only re-masks if this view revealed the text; other releases go to the
                // base class as usual.
                if (passwordVisible) {
                    setCompoundDrawables(null, null, showIcon, null);
                    setCompoundDrawablePadding(drawablePadding);
                    setTransformationMethodImpl(passwordTransformation);
                    passwordVisible = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Changing the transformation method can reset the cursor, so the selection is read beforehand
     * and put back after.
     */
    private void setTransformationMethodImpl(TransformationMethod method) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        setTransformationMethod(method);
        setSelection(start, end);
    }

    public int getRightPadding() {
        return rightPadding;
    }

    /**
     * Reasserts the widened right padding after each drawable-state change.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setPadding(getPaddingLeft(), getPaddingTop(), rightPadding, getPaddingBottom());
    }
}
