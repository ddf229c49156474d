/*
 * Receives item moves and dismissals, by adapter position, from touch-helper callbacks.
 */
package com.ixderia.secureemail.view.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
