/*
 * Lets a user choose a set of categories. A spinner offers the categories not yet chosen, and the
 * add button moves the selected one into a row of a linear layout while removing it from the
 * spinner list. A row's delete button moves its category back into that list. The chosen set
 * leaves and enters as category names through getStrings and setStrings, and the spinner list is
 * the single list held by the inner adapter, so the two sides stay apart as long as each category
 * appears once.
 */
package com.ixderia.secureemail.fragment.rules.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoriesPickerController implements View.OnClickListener {

    /**
     * Holds one inflated row per chosen category in the order they were added; each row's tag is
     * its JwsCategory.
     */
    private LinearLayout mSelectedArray;
    private Spinner mContactsSpinner;
    CategoriesPickerAdapter mAdapter;
    private View mRootView;

    public CategoriesPickerController(View rootView, List<JwsCategory> items) {
        mRootView = rootView;

        mSelectedArray = (LinearLayout) rootView.findViewById(R.id.added_strings);
        mContactsSpinner = (Spinner) rootView.findViewById(R.id.contactSelector);
        mAdapter = new CategoriesPickerAdapter(items);
        mContactsSpinner.setAdapter(mAdapter);

        rootView.findViewById(R.id.add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The add button and every row's delete button report here, told apart by view id.
        switch (v.getId()) {
            case R.id.add:
                // getSelectedItem gives null when the spinner list is empty, so add then does
                // nothing.
                JwsCategory item = (JwsCategory) mContactsSpinner.getSelectedItem();
                if (item != null) {
                    addItem(item);
                }
                break;

            case R.id.delete:
                // The delete button's tag is its row and the row's tag is the category, both set
                // in addItem. The category goes to the end of the spinner list, not back to its
                // old place.
                View toDelete = (View) v.getTag();
                JwsCategory tag = (JwsCategory) toDelete.getTag();
                mAdapter.add(tag);
                mSelectedArray.removeView(toDelete);
                break;
        }
    }

    private void addItem(JwsCategory item) {
        View rootView = LayoutInflater.from(mSelectedArray.getContext()).inflate(R.layout.rule_editor_item_string, mSelectedArray, false);
        ((TextView) rootView.findViewById(R.id.textField)).setText(item.name);

        View removeButton = rootView.findViewById(R.id.delete);
        removeButton.setTag(rootView);
        removeButton.setOnClickListener(this);
        rootView.setTag(item);

        mSelectedArray.addView(rootView);
        // Removal is by equals on the adapter's list; an item not in it changes nothing and sends
        // no notification.
        mAdapter.remove(item);
    }

    public void setVisibility(int visible) {
        mRootView.setVisibility(visible);
    }

    /**
     * Returns chosen names in row order, e.g. rows for categories named A then B give [A, B].
     */
    public ArrayList<String> getStrings() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mSelectedArray.getChildCount(); ++i) {
            JwsCategory tag = (JwsCategory) mSelectedArray.getChildAt(i).getTag();
            result.add(tag.name);
        }

        return result;
    }

    /**
     * Names with no match among the categories still in the spinner are dropped. Matches are
     * collected first and rows are added afterwards, so the list is not changed while it is
     * searched. A name given twice matches the same category twice and gets two rows.
     */
    public void setStrings(ArrayList<String> list) {
        ArrayList<JwsCategory> items = new ArrayList<>();
        for (String item : list) {
            List<JwsCategory> adapterList = mAdapter.getData();
            for (JwsCategory jwsCategory : adapterList) {
                if (item.equals(jwsCategory.name)) {
                    items.add(jwsCategory);
                    break;
                }
            }
        }

        for (JwsCategory item : items) {
            addItem(item);
        }
    }

    /**
     * Uses the new list as given; rows already chosen stay and are not checked against it.
     */
    public void notifyCategoriesUpdated(ArrayList<JwsCategory> items) {
        mAdapter.setData(items);
    }

    /**
     * Only the rows are checked; an empty selection moves focus to the spinner and shows a short
     * toast.
     */
    public boolean isValid() {
        boolean result = true;
        ArrayList<String> list = getStrings();
        if (list.isEmpty()) {
            mContactsSpinner.requestFocus();
            Toast.makeText(mContactsSpinner.getContext(), R.string.select_at_least_one_item, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    private class CategoriesPickerAdapter extends BaseAdapter {
        /**
         * Starts empty so a null list from the constructor still leaves a working adapter. A
         * non-null list is held by reference, so add and remove change the caller's list too.
         */
        List<JwsCategory> mCategories = new ArrayList<>();

        CategoriesPickerAdapter(List<JwsCategory> items) {
            if (items != null) {
                mCategories = items;
            }
        }

        public void setData(ArrayList<JwsCategory> categories) {
            mCategories = categories;
            notifyDataSetChanged();
        }

        public void remove(JwsCategory item) {
            boolean notify = mCategories.remove(item);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void add(JwsCategory item) {
            mCategories.add(item);
            notifyDataSetChanged();
        }

        public List<JwsCategory> getData() {
            return mCategories;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            } else {
                view = convertView;
            }

            JwsCategory item = getItem(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(item.name);
            return view;
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public JwsCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                view = convertView;
            }

            JwsCategory item = getItem(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(item.name);
            return view;
        }
    }
}
