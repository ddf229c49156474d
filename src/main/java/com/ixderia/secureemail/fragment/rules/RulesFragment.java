/*
 * Shows and edits the mail rules of one account. Once the view exists the fragment binds
 * RulesService, and the RulesManager it returns does the loading and saving, answering through
 * onRulesListUpdated or onError. mIsUpdateInProgress keeps a second refresh from starting while a
 * request is pending. mItemMoved records a drag reorder, so the next refresh sends the adapter's
 * order instead of fetching. Add and edit open RuleEditActivity and come back through
 * onActivityResult, and selecting rows opens an action mode for deleting them.
 */
package com.ixderia.secureemail.fragment.rules;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.RuleEditActivity;
import com.ixderia.secureemail.fragment.ToolbarFragment;
import com.ixderia.secureemail.model.rule.JwsRule;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.service.RulesManager;
import com.ixderia.secureemail.service.RulesService;
import com.ixderia.secureemail.util.FabHost;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.helper.RulesItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import static com.ixderia.secureemail.constant.ExtraKey.ACCOUNT_UUID;
import static com.ixderia.secureemail.constant.ExtraKey.RULE;

public class RulesFragment extends ToolbarFragment implements RulesRecyclerViewAdapter.RulesInteractionListener,
        RulesManager.RulesListener {
    /**
     * Request codes that onActivityResult uses to tell add results from edit results.
     */
    private static final int ADD_RULE_REQUEST = 2;
    private static final int EDIT_RULE_REQUEST = 1;

    RulesManager mRulesManager;
    RulesRecyclerViewAdapter mAdapter;
    /**
     * Set whenever a request goes to the manager, and cleared only in onRulesListUpdated or
     * onError.
     */
    boolean mIsUpdateInProgress;
    ActionMode mActionMode;
    /**
     * True after a drag has reordered rows. onRefresh then pushes the adapter's order, and the
     * next result or error resets it.
     */
    private boolean mItemMoved;
    /**
     * Marks a pause caused by opening the rule editor, so onPause skips saving priorities that one
     * time.
     */
    private boolean mOnItemclick;

    private View mEmptyPlaceHolder;

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private FabHost mFabController;
    private CoordinatorLayout mCoordinatorLayout;

    private ItemTouchHelper mItemTouchHelper;
    private String mAccountUuid;


    /**
     * The account id goes into the arguments bundle, but the FAB host is kept only in a field. A
     * fragment rebuilt from its arguments alone has no FAB host, and initFab then leaves the
     * button untouched.
     */
    public static RulesFragment newInstance(String accountUuid, FabHost fabController) {
        RulesFragment fragment = new RulesFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_UUID.name(), accountUuid);
        fragment.setArguments(args);
        fragment.setFabController(fabController);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rules_list, container, false);

        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));

        // Set the adapter
        Context context = view.getContext();
        mEmptyPlaceHolder = view.findViewById(R.id.message_view);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_view);
        UiUtils.applyColorScheme(mSwipeLayout);
        mSwipeLayout.setOnRefreshListener(mRefreshListener);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new RulesRecyclerViewAdapter(null, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Gap below each row, in pixels; the divider line is drawn through its middle.
            int DELIVER_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.deliver_height);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                mPaint.setColor(UiUtils.getThemeColor(RulesFragment.this.getContext(), R.attr.listDeliverColor, Color.DKGRAY));
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row except the last gets the gap, so no space is added under the end of
                // the list.
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = DELIVER_HEIGHT;
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The gap starts at the child's bottom edge plus its bottom margin. For
                    // example, bottom 200, margin 0 and a 4-pixel gap give top 200 and bottom 204,
                    // so the line is drawn at y 202.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + DELIVER_HEIGHT;

                    c.drawLine(left, (top + bottom) / 2, right, (top + bottom) / 2, mPaint);
                }
            }
        });

        // Drags are started from rows through onStartDrag, and the callback is given the adapter
        // it acts on.
        ItemTouchHelper.Callback callback = new RulesItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAccountUuid = getArguments().getString(ACCOUNT_UUID.name());
        Intent intent = new Intent(getActivity(), RulesService.class);
        intent.putExtra(ACCOUNT_UUID.name(), mAccountUuid);
        // BIND_AUTO_CREATE creates the service if it is not running. This binding is released in
        // onDetach, and nothing loads until sConn receives the binder.
        getActivity().bindService(intent, sConn, Context.BIND_AUTO_CREATE);

        initFab();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides toolbar actions this screen does not offer. Every listed id must exist in the
        // menu, since findItem returns null for a missing one.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * On connect the fragment registers itself as the manager's listener before calling onRefresh,
     * so the first load's result reaches onRulesListUpdated. On disconnect the manager is dropped,
     * and the paths that check it for null stop sending requests.
     */
    ServiceConnection sConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRulesManager = ((RulesService.RulesBinder) service).getRulesManager();
            mRulesManager.setRulesListener(RulesFragment.this);
            onRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRulesManager = null;
        }
    };

    final void onRefresh() {
        // Does nothing while a request is pending or before the service is bound.
        if (!mIsUpdateInProgress && mRulesManager != null) {
            mIsUpdateInProgress = true;
            mSwipeLayout.setRefreshing(true);

            // After a drag, the adapter's current order is sent with updateRules; otherwise the
            // rules are fetched again. Either way the answer arrives in onRulesListUpdated or
            // onError.
            if (mItemMoved) {
                mRulesManager.updateRules(mAdapter.getValues());
            } else {
                mRulesManager.getRules();
            }
        }
    }

    @Override
    public void onDetach() {
        // Pairs with the bindService call in onViewCreated.
        getActivity().unbindService(sConn);
        super.onDetach();
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener =
            this::onRefresh;

    @Override
    public void onStartDrag(RulesRecyclerViewAdapter.ViewHolder holder) {
        // Starts a drag of this row through the ItemTouchHelper attached in onCreateView.
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void onDragDone() {
        mItemMoved = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves priorities from the adapter's order whenever the fragment pauses, except when the
        // pause comes from opening the editor. The flag is then cleared so the next pause saves
        // again.
        if (mRulesManager != null && !mOnItemclick)
            mRulesManager.updateRulesPriority(mAdapter.getValues());
        mOnItemclick = false;
    }

    @Override
    public void onListFragmentInteraction(RulesRecyclerViewAdapter.ViewHolder holder) {
        // Set before launching, so the pause this causes does not write priorities.
        mOnItemclick = true;
        RuleEditActivity.edit(this, mAccountUuid, holder.mItem, EDIT_RULE_REQUEST);
    }

    @Override
    public void onSelectionUpdated() {
        // The first selected row starts the action mode, and later changes only refresh its title,
        // which is the selection count. An empty selection ends the mode.
        if (mAdapter.getSelectedItems().size() > 0) {
            if (mActionMode == null) {
                mActionMode = mRecyclerView.startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
                        mode.getMenuInflater().inflate(R.menu.cab_remove, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
                        mode.setTitle(String.valueOf(mAdapter.getSelectedItems().size()));
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        int id = item.getItemId();

                        if (id == R.id.deleteButton) {
                            if (mRulesManager != null) {
                                mIsUpdateInProgress = true;
                                // deleteRules is called before finish() because finishing runs
                                // onDestroyActionMode, which clears the adapter's selection.
                                mRulesManager.deleteRules(mAdapter.getSelectedItems());
                            }

                            mActionMode.finish();
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Clearing here also covers the user dismissing the action mode without
                        // deleting.
                        mAdapter.clearSelection();
                        mActionMode = null;
                    }
                });
            } else {
                mActionMode.invalidate();
            }
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    @Override
    public void onItemUpdated(JwsRule item) {
        // Sends the single changed rule through updateRules as a one-element list.
        ArrayList<JwsRule> list = new ArrayList<>();
        list.add(item);
        mIsUpdateInProgress = true;
        mRulesManager.updateRules(list);
    }

    @Override
    public void onRulesListUpdated(List<JwsRule> items) {
        // Replaces the shown rules, clears both request flags and stops the spinner; the
        // placeholder appears only when the list is empty.
        mAdapter.setValues(items);
        mIsUpdateInProgress = false;
        mSwipeLayout.setRefreshing(false);
        mItemMoved = false;

        mEmptyPlaceHolder.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The host activity must be a BaseActivity, because the error is shown through its snack bar.
     * Clearing mItemMoved means a failed reorder is not resent, and the next refresh fetches the
     * list instead.
     */
    @Override
    public void onError(String error) {
        ((BaseActivity) getActivity()).showSnackBar(error);
        mItemMoved = false;
        mIsUpdateInProgress = false;
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled editor, changes nothing; the RULE
        // extra carries the edited or new rule.
        if (resultCode == Activity.RESULT_OK) {
            // An edited rule is sent back alone through updateRules, while a new one is numbered
            // last and passed to saveRule.
            if (requestCode == EDIT_RULE_REQUEST) {
                JwsRule rule = (JwsRule) data.getSerializableExtra(RULE.name());
                ArrayList<JwsRule> list = new ArrayList<>();
                list.add(rule);

                if (mRulesManager != null) {
                    mIsUpdateInProgress = true;
                    mRulesManager.updateRules(list);
                }
            } else if (requestCode == ADD_RULE_REQUEST) {
                JwsRule rule = (JwsRule) data.getSerializableExtra(RULE.name());
                // A new rule goes last: with three rules shown it gets priority 4 (priorities start at 1).
                rule.setPriority(mAdapter.getItemCount() + 1);
                if (mRulesManager != null) {
                    mIsUpdateInProgress = true;
                    mRulesManager.saveRule(rule);
                }

            }
        }
    }

    private void onAddRule() {
        // Set so the pause caused by opening the editor does not save priorities.
        mOnItemclick = true;
        RuleEditActivity.add(this, mAccountUuid, ADD_RULE_REQUEST);
    }

    private void initFab() {
        // Turns the shared FAB into this screen's add button, with the theme's add icon and a
        // click handler that opens the editor in add mode.
        if (mFabController != null) {
            mFabController.setFabActionIcon(UiUtils.getThemeDrawable(getContext(), R.attr.iconFabAdd));
            mFabController.setFabClickListener((view) -> onAddRule());
            mFabController.setFabVisibility(Toolbar.VISIBLE);
        }
    }

    private void setFabController(FabHost fabController) {
        mFabController = fabController;
    }
}
