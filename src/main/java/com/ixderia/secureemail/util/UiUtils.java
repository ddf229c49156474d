/*
 * UI styling helpers: the swipe-refresh colour, password masking for an EditText, and reading a
 * single drawable or colour from the current theme.
 */
package com.ixderia.secureemail.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.EditText;

import com.ixderia.secureemail.R;

public class UiUtils {
    /**
     * A single shared transformation instance is reused for every password field.
     */
    private static final TransformationMethod passwordTransformation = new PasswordTransformationMethod();

    public static void applyColorScheme(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(
                R.color.blue
        );
    }

    public static void applyPasswordStyle(EditText editText) {
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(UiUtils.passwordTransformation);
    }

    /**
     * drawableId is a theme attribute, not a drawable resource. The one-element attribute array
     * puts its value at index 0, and the TypedArray is recycled after reading.
     */
    public static Drawable getThemeDrawable(Context context, int drawableId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{drawableId});
        Drawable result = typedArray.getDrawable(0);
        typedArray.recycle();
        return result;
    }

    /**
     * Same lookup as getThemeDrawable. defaultValue is returned when the theme does not define the
     * attribute.
     */
    public static int getThemeColor(Context context, int colorId, int defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{colorId});
        int result = typedArray.getColor(0, defaultValue);
        typedArray.recycle();
        return result;
    }
}
