/*
 * Extends the simple drag callback so that, on each move in the rules list, the two swapped rows
 * show their new 1-based positions before the base class forwards the move.
 */
package com.ixderia.secureemail.view.helper;

import android.support.v7.widget.RecyclerView;

import com.ixderia.secureemail.fragment.rules.RulesRecyclerViewAdapter;

public class RulesItemTouchHelperCallback extends SimpleItemTouchHelperCallback {

  public RulesItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
    super(adapter);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    if (source.getLayoutPosition() == RecyclerView.NO_POSITION || target.getLayoutPosition() == RecyclerView.NO_POSITION) {
      return false;
    }
    int s = source.getAdapterPosition();
    int t = target.getAdapterPosition();
    ((RulesRecyclerViewAdapter.ViewHolder) source).mPosition.setText(String.valueOf(t + 1));
    ((RulesRecyclerViewAdapter.ViewHolder) target).mPosition.setText(String.valueOf(s + 1));
    return super.onMove(recyclerView, source, target);
  }


}
