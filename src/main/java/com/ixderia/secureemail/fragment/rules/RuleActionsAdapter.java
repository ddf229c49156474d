/*
 * Manages the action rows of the rule editor inside a LinearLayout. Each row is a view inflated
 * from rule_editor_item, with its RuleActionHolder as the tag, and every loop here reads holders
 * back through those tags in child order. fill and createAction add rows, onDelete removes one and
 * renumbers the headers, and buildActions and isValid walk the rows. As the rows' listener, it
 * shares the folder map, categories and contacts with them and forwards updates from the mailbox
 * data cache.
 */
package com.ixderia.secureemail.fragment.rules;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.MailboxDataCache;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.rule.JwsAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleActionsAdapter implements MailboxDataCache.DataListener, RuleItemHolder.RuleItemListener {
    private ArrayList<JwsCategory> mCategories = new ArrayList<>();
    private HashMap<String, Pair<String, String>> mContacts = new HashMap<>();
    private LinearLayout mRootView;
    private Context mContext;
    private HashMap<String, String> mFolderList;

    public RuleActionsAdapter(Context context, LinearLayout rootView, HashMap<String, String> folderList) {
        mContext = context;
        mRootView = rootView;
        mFolderList = folderList;
    }

    public void fill(List<JwsAction> actions) {
        // Existing rows are discarded first; with a null or empty list, one blank row is added so
        // the editor starts with something to fill in.
        mRootView.removeAllViews();
        if (actions != null && !actions.isEmpty()) {
            for (JwsAction action : actions) {
                // The child count before adding equals the index the new row will get, so it picks
                // the right header.
                View view = buildView(action, mRootView.getChildCount());
                mRootView.addView(view);
            }
        } else {
            createAction();
        }
    }

    private View buildView(JwsAction action, int headerNumber) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.rule_editor_item, mRootView, false);
        RuleActionHolder actionHolder = new RuleActionHolder(view, this, action);
        setHeader(actionHolder, headerNumber);
        view.setTag(actionHolder);
        return view;
    }

    public void createAction() {
        View view = buildView(null, mRootView.getChildCount());
        mRootView.addView(view);
    }

    public ArrayList<JwsAction> buildActions() {
        ArrayList<JwsAction> result = new ArrayList<>();
        JwsAction action;
        for (int i = 0; i < mRootView.getChildCount(); ++i) {
            Object tag = mRootView.getChildAt(i).getTag();
            // Every child must carry a RuleActionHolder tag, or this cast fails; actions come out
            // in on-screen row order.
            action = ((RuleActionHolder) tag).build();

            result.add(action);
        }
        return result;
    }

    private void updateHeaders() {
        for (int i = 0; i < mRootView.getChildCount(); ++i) {
            RuleActionHolder actionHolder = (RuleActionHolder) mRootView.getChildAt(i).getTag();
            setHeader(actionHolder, i);
        }
    }



    private void setHeader(RuleActionHolder actionHolder, int position) {
        // Only the first row gets the action header, and later rows get the "and" header. Example:
        // deleting row 0 of three makes the old row 1 the first row, and updateHeaders gives it
        // the action header.
        int titleId = position == 0 ? R.string.rule_header_action : R.string.rule_header_and;
        actionHolder.setHeader(titleId);
    }

    @Override
    public void onDelete(RuleItemHolder holder) {
        mRootView.removeView(holder.mRootView);
        updateHeaders();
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
        return mFolderList;
    }

    @Override
    public void onCategoriesUpdated(Map<Integer, JwsCategory> categories) {
        // The same list object is handed to every holder and returned by getCategories, so it is
        // refilled in place rather than replaced.
        mCategories.clear();
        mCategories.addAll(categories.values());
        for (int i = 0; i < mRootView.getChildCount(); i++){
            ((RuleActionHolder) mRootView.getChildAt(i).getTag()).notifyCategoriesUpdated(mCategories);
        }
    }

    @Override
    public void onContactsUpdated(Map<String, Pair<String, String>> contacts) {
        mContacts.clear();
        mContacts.putAll(contacts);
        for (int i = 0; i < mRootView.getChildCount(); i++){
            ((RuleActionHolder) mRootView.getChildAt(i).getTag()).notifyContactsUpdated(mContacts);
        }
    }


    @Override
    public void onAllDataUpdated(Map<Integer, JwsCategory> categories, Map<String, Pair<String, String>> contacts) {
        // Contacts are applied before categories, and each step notifies every current row.
        onContactsUpdated(contacts);
        onCategoriesUpdated(categories);
    }

    @Override
    public void onPermissionDenied() {

    }

    public boolean isValid() {
        // An empty list shows a toast and fails; otherwise the first invalid row ends the check
        // with false.
        if (mRootView.getChildCount() == 0) {
            Toast.makeText(mRootView.getContext(), R.string.add_at_least_one_action, Toast.LENGTH_SHORT).show();
            return false;
        }

        for (int i = 0; i <mRootView.getChildCount(); i++){
            RuleActionHolder actionHolder = (RuleActionHolder) mRootView.getChildAt(i).getTag();
            if (!actionHolder.isValid()){
                return false;
            }
        }
        return true;
    }
}
