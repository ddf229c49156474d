/*
 * Shows a list of JwsRule objects as rows with a numbered letter checkbox, the rule name, an
 * optional state label and an enable switch. Selection lives in each rule's isSelected field,
 * which the shared checkbox listener writes before telling the RulesInteractionListener. While any
 * rule is selected, a tap toggles selection; otherwise it reports the click. A long press always
 * toggles. Dragging starts from the row's handle, and each move swaps two rules and renumbers
 * every priority from 1.
 */
package com.ixderia.secureemail.fragment.rules;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.rule.JwsRule;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.view.LetterCheckBox;
import com.ixderia.secureemail.view.helper.ItemTouchHelperAdapter;
import com.ixderia.secureemail.view.helper.ItemTouchHelperViewHolder;
import com.ixderia.secureemail.view.helper.OnRecycleViewInteractionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RulesRecyclerViewAdapter extends RecyclerView.Adapter<RulesRecyclerViewAdapter.ViewHolder>
    implements ItemTouchHelperAdapter {

  private RulesInteractionListener mListener;
  private final LayoutInflater mInflater;
  private List<JwsRule> mValues;
  /**
   * Check change listener for letter check box on the left.
   */
  private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = (buttonView, isChecked) -> {
    // The rule comes from the tag set in onBindViewHolder, so this single listener can serve every
    // row.
    JwsRule item = (JwsRule) buttonView.getTag();
    item.isSelected = isChecked;

    if (mListener != null) {
      mListener.onSelectionUpdated();
    }
  };

  public RulesRecyclerViewAdapter(List<JwsRule> items,
      RulesInteractionListener listener) {
    mValues = items;
    mListener = listener;
    // The listener is cast to RulesFragment, so it must be a non-null RulesFragment or
    // construction throws.
    mInflater = LayoutInflater.from(((RulesFragment) mListener).getContext());
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = mInflater.inflate(R.layout.fragment_rule, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    Context context = holder.itemView.getContext();
    // Green is the default, error turns it red and unsupported turns it yellow. Disabled turns it
    // grey over both, so a disabled rule in error gets red label text but a grey number badge.
    int color = context.getResources().getColor(R.color.rule_green);
    final JwsRule rule = mValues.get(position);
    holder.mItem = rule;
    holder.mRuleName.setText(rule.getDisplayName());
    if (rule.isInError()) {
      holder.mStateField.setVisibility(View.VISIBLE);
      holder.mStateField.setText(R.string.rule_state_in_error);
      color = context.getResources().getColor(R.color.red);
      holder.mStateField.setTextColor(color);
    } else if (rule.isIsNotSupported()) {
      holder.mStateField.setVisibility(View.VISIBLE);
      holder.mStateField.setText(R.string.rule_state_not_supported);
      color = context.getResources().getColor(R.color.rule_yellow);
      holder.mStateField.setTextColor(color);
    } else {
      holder.mStateField.setVisibility(View.GONE);
    }

    if (!rule.isEnabled()) {
      color = context.getResources().getColor(R.color.rule_grey);
    }
    holder.mPosition.setBackgroundColor(color);
    // The badge is 1-based: position 0 shows "1", the same numbers onItemMove writes as
    // priorities.
    holder.mPosition.setText(String.valueOf(position + 1));
    holder.mPosition.setTag(rule);
    holder.setChecked(rule.isSelected);

    holder.mEnableSwitch.setTag(rule);
    // The listener is removed before restoring the switch state. Otherwise the bind itself would
    // call setEnabled and onItemUpdated for this rule as if the user had toggled it.
    holder.mEnableSwitch.setOnCheckedChangeListener(null);
    holder.setEnabled(rule.isEnabled());
    holder.mEnableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      JwsRule enabledRule = (JwsRule) buttonView.getTag();
      enabledRule.setEnabled(isChecked);

      if (mListener != null) {
        mListener.onItemUpdated(enabledRule);
      }
    });


  }

  public void clearSelection() {
    for (JwsRule rule : mValues) {
      rule.isSelected = false;
    }

    // Every row's checkbox may change, so the whole list is rebound.
    notifyDataSetChanged();
  }

  public List<JwsRule> getSelectedItems() {
    List<JwsRule> selectedItems = new ArrayList<>();

    for (JwsRule item : mValues) {
      if (item.isSelected) {
        selectedItems.add(item);
      }
    }

    return selectedItems;
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {

    try {
      // The two positions are swapped, then priorities are rewritten for the whole list. For
      // example, moving index 2 to 1 in [A,B,C] gives [A,C,B] with priorities 1,2,3. Any
      // exception, whether from the swap or from the listener call, is logged, and the move is
      // still reported as handled.
      Collections.swap(mValues, fromPosition, toPosition);
      for (int i = 0; i < mValues.size(); i++) {
        mValues.get(i).setPriority(i + 1);
      }

      notifyItemMoved(fromPosition, toPosition);
      mListener.onDragDone();
    } catch (Exception e) {
      AppLogger.logError(e);
    }

    return true;
  }

  @Override
  public void onItemDismiss(int position) {
    // The rule is removed from the shared list without renumbering the remaining priorities or
    // calling the listener.
    mValues.remove(position);
    notifyItemRemoved(position);
  }

  public void setValues(List<JwsRule> values) {
    // The adapter keeps this list reference itself, so later drags and dismissals change the
    // caller's list, and getValues returns that same list.
    this.mValues = values;

    notifyDataSetChanged();
  }

  public List<JwsRule> getValues() {
    return mValues;
  }

  @Override
  public int getItemCount() {
    // A null list is shown as zero rows.
    return mValues != null ? mValues.size() : 0;
  }

  public interface RulesInteractionListener
      extends OnRecycleViewInteractionListener<RulesRecyclerViewAdapter.ViewHolder> {

    void onItemUpdated(JwsRule jwsRule);

    /**
     * Callback functions for chosen item clicks.
     */
    void onListFragmentInteraction(RulesRecyclerViewAdapter.ViewHolder item);

    void onSelectionUpdated();

  }

  public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    public final LetterCheckBox mPosition;
    public final TextView mRuleName;
    public JwsRule mItem;
    public final TextView mStateField;
    public final SwitchCompat mEnableSwitch;
    private final ImageView mDragFlag;
    private boolean mEnabled = true;

    public ViewHolder(View view) {
      super(view);
      mPosition = view.findViewById(R.id.position);
      mPosition.setBackgroundColor(Color.TRANSPARENT);
      mRuleName = view.findViewById(R.id.name);
      mStateField = view.findViewById(R.id.state);
      mEnableSwitch = view.findViewById(R.id.enable_switch);
      mDragFlag = view.findViewById(R.id.drag_flag);

      itemView.setOnClickListener(v -> {
        // getSelectedItems scans the whole list on each tap. While anything is selected, the tap
        // flips the checkbox, whose listener updates isSelected and calls onSelectionUpdated.
        if (getSelectedItems().size() > 0) {
          mPosition.setChecked(!mItem.isSelected);
        } else if (mListener != null) {
          mListener.onListFragmentInteraction(ViewHolder.this);
        }
      });

      itemView.setOnLongClickListener(v -> {
        // The listener is left attached here, so the toggle goes through mCheckedChangeListener
        // like a direct checkbox tap.
        mPosition.setChecked(!mItem.isSelected);

        return true;
      });

      mDragFlag.setOnTouchListener((v, event) -> {
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
          mListener.onStartDrag(ViewHolder.this);
        }
        // Returning false leaves the touch event unconsumed by this listener after the drag is
        // requested.
        return false;
      });
    }

    /**
     * The listener is detached while setting the state from data, so binding does not report a
     * selection change.
     */
    public void setChecked(boolean selected) {
      mPosition.setOnCheckedChangeListener(null);
      mPosition.setChecked(selected);
      mPosition.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + mRuleName.getText() + "'";
    }

    @Override
    public void onItemSelected() {
      // This highlight marks the row while it is being dragged. onItemClear restores the
      // background afterwards.
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    /**
     * mEnabled is kept so that onItemClear can restore the matching background after a drag.
     */
    public void setEnabled(boolean enabled) {
      mEnabled = enabled;
      mEnableSwitch.setChecked(mEnabled);
      itemView
          .setBackgroundResource(mEnabled ? R.drawable.unread_message_background
              : R.drawable.read_message_background);
    }

    @Override
    public void onItemClear() {
      itemView
          .setBackgroundResource(mEnabled ? R.drawable.unread_message_background
              : R.drawable.read_message_background);
    }
  }
}
