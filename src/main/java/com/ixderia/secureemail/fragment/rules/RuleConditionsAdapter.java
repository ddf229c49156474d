/*
 * Owns a vertical list of condition rows, used either for a rule's conditions or for its
 * exceptions, and keeps each row's RuleConditionHolder in that row view's tag. fill and
 * createCondition add rows, onDelete removes one, and every row's header is relabelled after a
 * delete. As a cache listener, it keeps one shared category list and one shared contact map,
 * refreshes them in place and tells every row to reload. buildConditions and isValid walk the rows
 * in on-screen order.
 */
package com.ixderia.secureemail.fragment.rules;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.rule.JwsCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleConditionsAdapter implements MailboxDataCache.DataListener, RuleItemHolder.RuleItemListener {

    /**
     * Passed as fieldsType; it only decides the header label of the first row.
     */
    public static final int CONDITIONS = 0;
    public static final int EXCEPTIONS = 1;

    private Context mContext;
    private LinearLayout mRootView;

    /**
     * Returned by reference to the holders through getCategories and getContacts, then cleared and
     * refilled in place on updates, so holders always see the same objects.
     */
    private ArrayList<JwsCategory> mCategories = new ArrayList<>();
    private HashMap<String, Pair<String, String>> mContacts = new HashMap<>();

    private final int mFieldsType;
    public RuleConditionsAdapter(Context context, LinearLayout rootView, final int fieldsType) {
        mContext = context;
        mRootView = rootView;
        mFieldsType = fieldsType;
    }

    public void fill(List<JwsCondition> conditions) {
        // Clearing first means refilling never duplicates rows, and the index from getChildCount
        // starts again at 0.
        mRootView.removeAllViews();
        if (conditions != null) {
            for (JwsCondition condition : conditions) {
                View view = buildView(condition, mRootView.getChildCount());
                mRootView.addView(view);
            }
        }
    }

    private View buildView(JwsCondition condition, int index) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.rule_editor_item, mRootView, false);
        RuleConditionHolder holder = new RuleConditionHolder(view, this, condition);
        setHeader(holder, index);
        // Storing the holder as the tag is what lets buildConditions, updateHeaders, isValid and
        // the update callbacks find each row's holder.
        view.setTag(holder);
        return view;
    }

    public void createCondition() {
        View view = buildView(null, mRootView.getChildCount());
        mRootView.addView(view);
    }

    public ArrayList<JwsCondition> buildConditions() {
        ArrayList<JwsCondition> conditions = new ArrayList<>();
        for (int i = 0; i < mRootView.getChildCount(); i++) {
            RuleConditionHolder holder = (RuleConditionHolder) mRootView.getChildAt(i).getTag();
            conditions.add(holder.build());
        }
        return conditions;
    }

    @Override
    public void onDelete(RuleItemHolder deletedHolder) {
        mRootView.removeView(deletedHolder.mRootView);
        // Headers depend on position, so the remaining rows are relabelled; with three rows,
        // deleting the first makes the old second row index 0, and it gets the condition or
        // exception header.
        updateHeaders();
    }

    private void updateHeaders() {
        for (int i = 0; i < mRootView.getChildCount(); i++) {
            setHeader((RuleConditionHolder) mRootView.getChildAt(i).getTag(), i);
        }
    }

    private void setHeader(RuleConditionHolder holder, int index) {
        // Only the first row names the section; every later row reads as an "and".
        if (index != 0) {
            holder.setHeader(R.string.rule_header_and);
        } else {
            holder.setHeader(mFieldsType == CONDITIONS? R.string.rule_header_condition: R.string.rule_header_exception);
        }
    }

    @Override
    public ArrayList<JwsCategory> getCategories() {
        return mCategories;
    }

    @Override
    public HashMap<String, Pair<String, String>> getContacts() {
        return mContacts;
    }

    @Override
    public HashMap<String, String> getFolderList() {
        return null;
    }

    @Override
    public void onCategoriesUpdated(Map<Integer, JwsCategory> map) {
        mCategories.clear();
        mCategories.addAll(map.values());
        for(int i = 0; i < mRootView.getChildCount(); i++) {
            ((RuleConditionHolder) mRootView.getChildAt(i).getTag()).notifyCategoriesUpdated();
        }
    }

    @Override
    public void onContactsUpdated(Map<String, Pair<String, String>> map) {
        mContacts.clear();
        mContacts.putAll(map);
        for(int i = 0; i < mRootView.getChildCount(); i++) {
            ((RuleConditionHolder) mRootView.getChildAt(i).getTag()).notifyContactsUpdated();
        }
    }

    @Override
    public void onAllDataUpdated(Map<Integer, JwsCategory> map, Map<String, Pair<String, String>> map1) {
        // Runs contacts first and then categories, so each row is notified once for each.
        onContactsUpdated(map1);
        onCategoriesUpdated(map);
    }

    @Override
    public void onPermissionDenied() {

    }

    public boolean isValid() {
        // Stops at the first invalid row; an empty list counts as valid.
        for(int i = 0; i < mRootView.getChildCount(); i++) {
            if (!((RuleConditionHolder) mRootView.getChildAt(i).getTag()).isValid()) {
                return false;
            }
        }
        return true;
    }
}
