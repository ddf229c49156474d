/*
 * Generic listener told when dragging a given view holder starts and when dragging ends.
 */
package com.ixderia.secureemail.view.helper;

import android.support.v7.widget.RecyclerView;

public interface OnRecycleViewInteractionListener<VH extends RecyclerView.ViewHolder> {
    void onStartDrag(VH vh);
    void onDragDone();
}
