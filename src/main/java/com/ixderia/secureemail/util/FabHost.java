package com.ixderia.secureemail.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Implemented by the activity that owns the floating action button. The shown page sets the
 * button's icon, action and visibility through it each time it becomes current.
 */
public interface FabHost {
    void setFabClickListener(View.OnClickListener listener);

    void setFabActionIcon(Drawable icon);

    void setFabVisibility(int visibility);
}
