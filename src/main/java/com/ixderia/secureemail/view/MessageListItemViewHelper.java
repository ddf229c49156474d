/*
 * Keeps one process-wide cache of theme drawables keyed by attribute id, shared by all message
 * rows. Each lookup returns a new Drawable built from the cached one's constant state.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixderia.secureemail.util.UiUtils;

import java.util.HashMap;

public class MessageListItemViewHelper {
    private Context mContext;
    /**
     * Keys are theme attribute ids, not drawable resource ids, since callers pass R.attr values.
     */
    private HashMap<Integer, Drawable> mDrawableHashMap = new HashMap<>();
    private static MessageListItemViewHelper mInstance;

    private MessageListItemViewHelper(Context context) {
        mContext = context;
    }

    /**
     * Only the context from the first call is kept. Later calls return the same instance and
     * ignore their argument.
     */
    public static MessageListItemViewHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MessageListItemViewHelper(context);
        }
        return mInstance;
    }

    public Drawable getDrawable(int resId) {
        Drawable drawable;
        // containsKey is used so a null lookup result is also cached. Every caller gets its own
        // Drawable instance built from the cached one's constant state.
        if (mDrawableHashMap.containsKey(resId)) {
            drawable = mDrawableHashMap.get(resId);
        } else {
            drawable = UiUtils.getThemeDrawable(mContext, resId);
            mDrawableHashMap.put(resId, drawable);
        }
        // A drawable without constant state is returned as the cached instance itself.
        if (drawable != null && drawable.getConstantState() != null) {
            drawable = drawable.getConstantState().newDrawable(mContext.getResources());
        }
        return drawable;
    }
}
