/*
 * Lets a view holder react when a gesture selects it and when it is released.
 */
package com.ixderia.secureemail.view.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
