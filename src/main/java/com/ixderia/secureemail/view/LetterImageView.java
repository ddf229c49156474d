/*
 * An ImageView that draws one letter over its content. When no image drawable is set, it also
 * paints a colored circle or rectangle behind that letter. setText keeps the upper-cased first
 * character and takes the background color from a hash of the text; until then the background is a
 * random palette color. The text size and vertical position can be overridden, and a text size of
 * 0 means 0.4 of the view height.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

public class LetterImageView extends ImageView {

    private static final float DEFAULT_TEXT_SIZE_FACTOR = .4f;
    public static final  int[] COLORS = {
            0xFFF44336, // RED
            0xFFE91E63, // PINK
            0xFF9C27B0, // PURPLE
            0xFF3F51B5, // INDIGO
            0xFF2196F3, // BLUE
            0xFF009688, // TEAL
            0xFF4CAF50, // GREEN
            0xFF8BC34A, // LIGHT GREEN
            0xFFCDDC39, // LIME
            0xFFFF5722 // DEEP ORANGE
    };

    private String mText;
    private char mLetter;
    private Paint mTextPaint;
    private Paint mBackgroundPaint;
    private int mTextColor = 0xFFFFFFFF;
    /**
     * Defaults to false, so the background is a full rectangle unless setOval(true) is called.
     */
    private boolean isOval;
    /**
     * 0 means the size is derived from the canvas height, so a height of 100 gives 40.
     */
    private float mTextSize;
    /**
     * Divisor that sets the letter's baseline in onDraw.
     */
    private float mPositionY = 2.25f;

    /**
     * TextUtils.isEmpty treats null and empty alike, so both give COLORS[0]. Otherwise a negative
     * hash is negated, and the remainder by the palette length picks the color.
     */
    public static int colorByText(String text){
        int color = 0;
        if(!TextUtils.isEmpty(text)) {
            color = text.hashCode();

            if (color < 0) {
                color = color * -1;
            }
        }
        return COLORS[Math.abs(color % COLORS.length)];
    }

    public LetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(randomColor());

    }

    public char getLetter(){
        return mLetter;
    }

    public void setLetter(char letter){
        this.mLetter = letter;

        invalidate();
    }

    /**
     * No explicit invalidate is needed here, because setBackColorFromText ends in setBackColor,
     * which requests the redraw.
     */
    public void setText(String text) {
        this.mText = text;
        this.mLetter = text.toUpperCase().charAt(0);
        setBackColorFromText();
    }

    public int getTextColor(){
        return mTextColor;
    }
    public void setTextColor(int color) {
        this.mTextColor = color;
        mTextPaint.setColor(mTextColor);
        invalidate();
    }

    public void setBackColor(int color){
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setBackColorFromText() {
        setBackColor(colorByText(mText));
    }

    public void setOval(boolean isOval){
        this.isOval = isOval;
    }

    public boolean isOval(){
        return isOval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The letter is drawn below whether or not an image is shown; only the background depends
        // on the drawable.
        if (getDrawable() == null) {
            if (isOval()) {
                canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, Math.min(canvas.getWidth(), canvas.getHeight()) / 2f, mBackgroundPaint); //Draw the circle
            } else {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);
            }
        }

        //Set the text size
        mTextPaint.setTextSize(mTextSize == 0 ? canvas.getHeight()*DEFAULT_TEXT_SIZE_FACTOR : mTextSize);

        Rect textBounds = new Rect();
        // The bounds of the single character give the glyph height used for vertical placement.
        mTextPaint.getTextBounds(String.valueOf(mLetter),0,1,textBounds);

        float width = mTextPaint.measureText(String.valueOf(mLetter));
        // The baseline is (glyph height + canvas height) / mPositionY. With a height of 100, a
        // 28-pixel glyph and the default 2.25, that is 128 / 2.25 ≈ 56.9. A divisor of 2 would
        // center the glyph vertically.
        float height = textBounds.height();

        //Draw the letter in the center of the circle
        canvas.drawText(String.valueOf(mLetter),  canvas.getWidth()/2f-width/2f, height/mPositionY + canvas.getHeight()/mPositionY, mTextPaint);
    }

    /**
     * Like setTextSize and setOval, this calls no invalidate, so the value applies on the next
     * draw.
     */
    public void setTextPositionY(float pos){
        mPositionY = pos;
    }

    public void setTextSize(float size){
        mTextSize = size;
    }

    private int randomColor() {
        Random random = new Random();
        int index = random.nextInt(COLORS.length);
        return COLORS[index];
    }
}
