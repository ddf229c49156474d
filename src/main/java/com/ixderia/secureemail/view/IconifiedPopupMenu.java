package com.ixderia.secureemail.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.ixderia.secureemail.util.UiUtils;

/**
 * Popup menu that can show the icons of its items, which the plain popup menu leaves out, and can
 * tint them with the theme's text color. Item clicks reach the listener set on the menu as usual.
 */
public class IconifiedPopupMenu extends PopupMenu {
    private final Context mContext;
    private final View mAnchor;
    private final boolean mShowIcons;
    private final boolean mTintIcons;
    private int mGravity = Gravity.NO_GRAVITY;
    private OnDismissListener mDismissListener;
    private MenuPopupHelper mHelper;

    public IconifiedPopupMenu(Context context, View anchor, boolean showIcons, boolean tintIcons) {
        super(context, anchor);
        mContext = context;
        mAnchor = anchor;
        mShowIcons = showIcons;
        mTintIcons = tintIcons;
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        mGravity = gravity;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
        mDismissListener = listener;
    }

    @Override
    public void show() {
        if (mTintIcons) {
            tintIcons(getMenu());
        }
        if (!mShowIcons) {
            super.show();
            return;
        }
        // A helper of the same menu and anchor, told to show the icons. The menu keeps the
        // callback the popup menu set on it, so clicks still go to the click listener.
        MenuPopupHelper helper = new MenuPopupHelper(mContext, (MenuBuilder) getMenu(), mAnchor);
        helper.setForceShowIcon(true);
        helper.setGravity(mGravity);
        helper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(IconifiedPopupMenu.this);
                }
            }
        });
        mHelper = helper;
        helper.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mHelper != null) {
            mHelper.dismiss();
        }
    }

    private void tintIcons(Menu menu) {
        int color = UiUtils.getThemeColor(mContext, android.R.attr.textColorPrimary, Color.DKGRAY);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
        }
    }
}
