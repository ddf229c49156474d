/*
 * A CheckBox that paints its own face in place of the standard button and label, because onDraw
 * never calls the superclass. When checked it shows a check icon. When unchecked it shows a
 * circular photo if one is set, and otherwise a filled circle or square holding a single letter.
 * The letter background starts as a random palette color and is replaced by a color hashed from
 * the text given to setLetter(String), so equal text always gets the same color. Every image
 * setter produces one circular RoundedBitmapDrawable, and passing null clears it so the letter
 * returns.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class LetterCheckBox extends CheckBox {

    /**
     * Stroke thickness in pixels; onDraw insets the outline by half of it so the stroke stays
     * inside the shape.
     */
    private static final float STROKE_WIDTH = 4.0f;
    /**
     * Palette shared by colorByText and randomColor; each keeps its index within the array length.
     */
    public static final int[] COLORS =  {
            0xFFF44336,
            0xFFE91E63,
            0xFF9C27B0,
            0xFF3F51B5,
            0xFF2196F3,
            0xFF009688,
            0xFF4CAF50,
            0xFF8BC34A,
            0xFFCDDC39,
            0xFFFF5722};
    private String mText;
    /**
     * Starts as a space so onDraw has a character to measure before any letter is set.
     */
    private String mLetter=" ";
    private Typeface mTypeface;
    private float mTextSizeFactor;
    private Paint mTextPaint;
    private Paint mBackgroundPaint;
    private int mTextColor=0xFFFFFFFF;
    private boolean isOval=true;
    private Paint mStrokePaint;
    /**
     * Drawn instead of the letter or photo while the box is checked.
     */
    private Drawable mCheckedDrawable;
    /**
     * Reused on every draw, so no Rect is allocated per frame.
     */
    private Rect textBounds;
    /**
     * When non-null it replaces the letter and background while the box is unchecked.
     */
    private RoundedBitmapDrawable mPhotoDrawable;

    public LetterCheckBox(Context context) {
        super(context);
        textBounds = new Rect();
        init();
    }

    public LetterCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        init();
    }

    public LetterCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textBounds = new Rect();
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LetterCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        textBounds = new Rect();
        init();
    }

    private void init(){
        mTypeface = Typeface.SANS_SERIF;
        // Letter size as a fraction of the view height
        mTextSizeFactor = 0.5f;

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        // This random color stays until setLetter(String) or setBackgroundColor replaces it.
        mBackgroundPaint.setColor(randomColor());

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // Transparent, so the outline is invisible until setStrokeColor is called.
        mStrokePaint.setColor(Color.TRANSPARENT);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);
        //Use default check drawable.
        mCheckedDrawable = UiUtils.getThemeDrawable(getContext(), R.attr.iconCheckCircle);
    }

    /**
     * Null or empty text leaves the hash at 0 and gives COLORS[0]. For example, a hash of -23
     * becomes 23, and 23 % 10 = 3 selects COLORS[3]. For Integer.MIN_VALUE the negation overflows
     * back to itself, the remainder is -8, and Math.abs turns that into index 8.
     */
    public static int colorByText(String text) {
        int color = 0;
        if(!StringUtils.isNullOrEmpty(text)) {
            color = text.hashCode();

            if (color < 0) {
                color = color * -1;
            }
        }
        return COLORS[Math.abs(color % COLORS.length)];
    }

    public String getLetter(){
        return mLetter;
    }

    /**
     * Shows the character unchanged, with no upper-casing and no change to the background color.
     */
    public void setLetter(char letter){
        mLetter = String.valueOf(letter);

        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolors only the letter background paint, not the view background. It asks for no
        // redraw, so the new color appears on the next draw.
        mBackgroundPaint.setColor(color);
    }

    /**
     * The background color is hashed from the whole string, so "anna" and "Alex" both show A but
     * can get different colors.
     */
    public void setLetter(String letter) {
        mText = letter;

        if (letter.length() > 0) {
            mLetter = letter.toUpperCase().substring(0, 1);
        } else {
            mLetter = " ";
        }

        mBackgroundPaint.setColor(colorByText(letter));

        invalidate();
    }
    /**
     * Stores the whole string as the drawn text; onDraw takes glyph bounds from its first
     * character only but measures, centers and draws all of it.
     */
    public void setText(String text) {
        mLetter = text;
        invalidate();
    }

    public int getTextColor(){
        return mTextColor;
    }
    @Override
    public void setTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(mTextColor);
        invalidate();
    }

    public void setStrokeColor(int color){
        mStrokePaint.setColor(color);
        invalidate();
    }

    /**
     * Calls no invalidate, so the new shape appears on the next redraw.
     */
    public void setOval(boolean isOval){
        this.isOval = isOval;
    }

    public boolean isOval(){
        return this.isOval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Side of the largest centered square; a 100×80 canvas gives 80, which puts the icon or
        // photo at left 10 and top 0.
        int size = Math.min(canvas.getWidth(), canvas.getHeight());
        if (isChecked()) {
            //Draw check icon
            int left = (canvas.getWidth() - size) / 2;
            int top = (canvas.getHeight() - size) / 2;

            mCheckedDrawable.setBounds(left, top, left+size, top+size);
            mCheckedDrawable.draw(canvas);
        }else {
            if (mPhotoDrawable != null) {
                int left = (canvas.getWidth() - size) / 2;
                int top = (canvas.getHeight() - size) / 2;

                mPhotoDrawable.setBounds(left, top, left + size, top + size);
                mPhotoDrawable.draw(canvas);
            } else {
                //Set the text size
                mTextPaint.setTextSize(canvas.getHeight() * getTextSizeFactor());

                //Draw the circle
                if(isOval()) {
                    // The fill uses radius size / 2. The outline uses (size - 4) / 2, and since a
                    // 4-pixel stroke reaches 2 pixels beyond its radius, its outer edge meets the
                    // fill's edge.
                    canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, size / 2f, mBackgroundPaint);
                    canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, (size - STROKE_WIDTH) / 2f, mStrokePaint);
                }else{
                    // Square mode fills the whole canvas rather than only the centered square.
                    canvas.drawRect(0,0,canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);
                    canvas.drawRect(STROKE_WIDTH / 2f,STROKE_WIDTH / 2f,canvas.getWidth() - STROKE_WIDTH / 2f, canvas.getHeight() - STROKE_WIDTH / 2f, mStrokePaint);
                }

                // Bounds of the first character give the glyph height used to center it
                // vertically.
                mTextPaint.getTextBounds(mLetter, 0, 1, textBounds);
                mTextPaint.setTypeface(mTypeface);

                float width = mTextPaint.measureText(String.valueOf(mLetter));
                // The baseline sits half the glyph height below the canvas center, which puts the
                // glyph's middle on the center; a height of 80 with a 28-pixel glyph gives a
                // baseline at 54.
                float height = textBounds.height();

                //Draw the letter in the center of the circle
                canvas.drawText(String.valueOf(mLetter), canvas.getWidth() / 2f - width / 2f, height / 2f + canvas.getHeight() / 2f, mTextPaint);
            }
        }
    }

    private float getTextSizeFactor() {
        return mTextSizeFactor;
    }

    private int randomColor() {
        // A new Random is created on each call; the result only seeds the initial background.
        Random random = new Random();
        int index = random.nextInt(COLORS.length);
        return COLORS[index];
    }

    public void setImageURI(Uri uri) {
        // Null or Uri.EMPTY clears the photo, so the letter is drawn again.
        if (uri == null || uri == Uri.EMPTY) {
            mPhotoDrawable = null;
        } else {
            // A URI that cannot be opened raises FileNotFoundException, which clears the photo.
            try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
                mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(), is);
                mPhotoDrawable.setCircular(true);
            } catch (FileNotFoundException fnfe) {
                mPhotoDrawable = null;
            } catch (IOException ignored) {
                // Closing the stream failed after the photo was read.
            }
        }
        invalidate();
    }
    public void setImagePath(String filePath){
        if(StringUtils.isNullOrEmpty(filePath)){
            mPhotoDrawable = null;
        }else{
            // Any failure while loading the file clears the photo instead of propagating.
            try {
                mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(), filePath);
                mPhotoDrawable.setCircular(true);
            }catch (Exception e){
                mPhotoDrawable = null;
            }
        }
        invalidate();
    }

    /**
     * Renders the drawable into an ARGB_8888 bitmap at its intrinsic size, so it can be wrapped in
     * the same circular drawable type as the other setters.
     */
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            mPhotoDrawable = null;
        } else {
            // Create an off-screen bitmap and draw the drawable into it
            final Bitmap offscreenBitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas offscreenCanvas = new Canvas(offscreenBitmap);
            drawable.setBounds(0, 0, offscreenCanvas.getWidth(), offscreenCanvas.getHeight());
            drawable.draw(offscreenCanvas);

            mPhotoDrawable = RoundedBitmapDrawableFactory
                    .create(getResources(), offscreenBitmap);
            mPhotoDrawable.setCircular(true);
        }
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            mPhotoDrawable = null;
        } else {
            // The circular crop is applied at draw time, so onDraw only has to set square bounds.
            mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(),bitmap);
            mPhotoDrawable.setCircular(true);
        }
        invalidate();
    }
}
