/*
 * Image view that draws its picture as a circle centred in the largest square that fits the view.
 * Each image setter turns its input into a circular RoundedBitmapDrawable kept in mPhotoDrawable,
 * or clears it on null or invalid input, and then invalidates. onDraw picks one of three outputs:
 * a black filled circle when the placeholder is on, else the photo, else the default avatar. The
 * setters never hand the image to ImageView itself, so the picture shown comes from onDraw alone.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RoundedImageView extends ImageView {

    /**
     * Circular copy of the last image set. Null means there is no photo, which lets the default
     * avatar show.
     */
    private RoundedBitmapDrawable mPhotoDrawable;
    /**
     * Created lazily by init, only when the placeholder is first turned on.
     */
    private Paint mBackgroundPaint;
    private Drawable mDefaultAvatar;
    private boolean mUsePlaceholder;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.BLACK);
    }

    /**
     * The square's side is the smaller canvas dimension, and x and y centre it: a 200 by 100
     * canvas gives size 100, x 50, y 0. The placeholder takes precedence over any photo.
     */
    protected void onDraw(Canvas canvas) {
        int size = Math.min(canvas.getWidth(), canvas.getHeight());
        int x = (canvas.getWidth() - size) / 2;
        int y = (canvas.getHeight() - size) / 2;

        if (mUsePlaceholder) {
            canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, size / 2f,
                    mBackgroundPaint);
        } else {
            if (mPhotoDrawable != null) {
                mPhotoDrawable.setBounds(x, y, x + size, y + size);
                mPhotoDrawable.draw(canvas);
            } else if (mDefaultAvatar != null) {
                mDefaultAvatar.setBounds(x, y, x + size, y + size);
                mDefaultAvatar.draw(canvas);
            }
        }
    }

    public void setImageURI(Uri uri) {
        // Uri.EMPTY is matched by reference, so only that shared instance counts as empty here.
        if (uri == null || uri == Uri.EMPTY) {
            mPhotoDrawable = null;
        } else {
            try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
                mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(), is);
                mPhotoDrawable.setCircular(true);
            } catch (FileNotFoundException e) {
                mPhotoDrawable = null;
            } catch (IOException ignored) {
                // Closing the stream failed after the photo was read.
            }
        }
        invalidate();
    }

    @SuppressWarnings("deprecation")
    public void setImageResource(int resId) {
        // Zero or negative ids clear the photo instead of being decoded.
        if (resId <= 0) {
            mPhotoDrawable = null;
        } else {
            Resources r = getResources();
            mPhotoDrawable = RoundedBitmapDrawableFactory.create(r, BitmapFactory.decodeResource(r, resId));
            mPhotoDrawable.setCircular(true);
        }
        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        Bitmap bm = null;
        if (drawable != null) {
            // Rasterises the drawable at its intrinsic size. Drawables without one report -1, so
            // each side is clamped to at least 1 pixel.
            bm = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
            mPhotoDrawable.setCircular(true);
        } else {
            mPhotoDrawable = null;
        }
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            mPhotoDrawable = null;
        } else {
            mPhotoDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            mPhotoDrawable.setCircular(true);
        }
        invalidate();
    }

    /**
     * Drawn only when there is no photo and the placeholder is off.
     */
    public void setDefaultAvatar(Drawable drawable) {
        mDefaultAvatar = drawable;
        invalidate();
    }

    public void usePlaceHolder(boolean usePlaceholder) {
        // The paint is made before the flag is set, so onDraw never sees the placeholder on with a
        // null paint. Nothing is invalidated here, so the change appears on the next redraw.
        if (usePlaceholder && mBackgroundPaint == null) {
            init();
        }
        mUsePlaceholder = usePlaceholder;
    }
}
