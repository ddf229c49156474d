/*
 * Text view that shows an alternative text while selected. Text set from outside is remembered
 * together with its buffer type. setSelected swaps between that remembered text and the select
 * text, which is read from the first SelectableTextView styleable attribute or set in code.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixderia.secureemail.R;

public class SelectableTextView extends TextView {

    private boolean mInnerCall = false;
    private CharSequence mSelectText;
    private CharSequence mText;
    private BufferType mBufferType;

    public SelectableTextView(Context context) {
        super(context);
        init(context, null);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectableTextView(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Index 0 is the first attribute in the SelectableTextView styleable, and getString gives null
     * when it is absent. mText starts as whatever text construction already set.
     */
    private void init(Context context, AttributeSet attrs) {

        TypedArray tArray = context.obtainStyledAttributes(attrs,
                R.styleable.SelectableTextView);
        mSelectText = tArray.getString(0);

        tArray.recycle();

        mText = getText();
    }

    public void setSelectText(CharSequence selectText) {
        mSelectText = selectText;
    }

    public CharSequence getSelectText() {
        return mSelectText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // mInnerCall is true only while setSelected swaps the text, so the swap never overwrites
        // the remembered normal text or its buffer type.
        if (!mInnerCall) {
            mText = text;
            mBufferType = type;
        }

        super.setText(text, type);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selecting shows mSelectText as NORMAL. Deselecting restores mText with its stored buffer
        // type, for example SPANNABLE.
        mInnerCall = true;
        setText(selected ? mSelectText : mText,
                selected ? BufferType.NORMAL : mBufferType);
        mInnerCall = false;

        super.setSelected(selected);
    }
}
