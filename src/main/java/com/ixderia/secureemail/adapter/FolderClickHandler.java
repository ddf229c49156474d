/*
 * Routes row events from FolderSelectAdapter holders to the adapter's interaction listener. A tap
 * becomes onItemClick. A long press starts a drag only when dragging is enabled. Nothing happens
 * while the listener is null.
 */
package com.ixderia.secureemail.adapter;

class FolderClickHandler implements FolderSelectAdapter.FolderClickListener {
    final FolderSelectAdapter adapter;

    FolderClickHandler(FolderSelectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFolderClick(FolderSelectAdapter.FolderViewHolder holder) {
        if (adapter.interactionListener != null) {
            adapter.interactionListener.onItemClick(holder);
        }
    }

    @Override
    public boolean onFolderLongClick(FolderSelectAdapter.FolderViewHolder holder) {
        if (adapter.interactionListener != null && adapter.dragEnabled) {
            adapter.interactionListener.onStartDrag(holder);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
        return false;
    }
}
