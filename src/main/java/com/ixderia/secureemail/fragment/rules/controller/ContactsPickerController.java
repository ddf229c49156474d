/*
 * Lets a user pick contacts. The spinner lists entries built from a map, add moves the selected
 * entry into a row, and a row's delete button returns it to the spinner. Each entry is a pair
 * whose first is the map key and whose second is the first element of the map value. Chosen
 * entries leave as "second <first>" strings through getStrings. setStrings reverses this by
 * matching the key in angle brackets, and builds entries for strings that match no contact.
 * notifyContactsUpdated rebuilds the list and keeps chosen entries out of it.
 */
package com.ixderia.secureemail.fragment.rules.controller;

import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsRecipientInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Chosen entries are rows in mSelectedArray and the rest are offered in the spinner, kept in order
 * by second after each addAll. Entries are Pair<String, String> pairs.
 */
public class ContactsPickerController implements View.OnClickListener {

    private LinearLayout mSelectedArray;
    private Spinner mContactsSpinner;
    ContactsSpinnerAdapter mAdapter;
    private View mRootView;

    public ContactsPickerController(View rootView, HashMap<String, Pair<String, String>> contactMap) {
        mRootView = rootView;

        mSelectedArray = (LinearLayout) rootView.findViewById(R.id.added_strings);
        mContactsSpinner = (Spinner) rootView.findViewById(R.id.contactSelector);
        mAdapter = new ContactsSpinnerAdapter(contactMap);
        mContactsSpinner.setAdapter(mAdapter);

        rootView.findViewById(R.id.add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Null when the spinner list is empty, so add then does nothing.
                Pair<String, String> item = (Pair<String, String>) mContactsSpinner.getSelectedItem();
                if (item != null) {
                    addItem(item);
                }
                break;

            case R.id.delete:
                // The delete button's tag is its row and the row's tag is the pair. The pair is
                // appended to the end of the list, which stays out of order until the next addAll.
                View toDelete = (View) v.getTag();
                Pair<String, String> tag = (Pair<String, String>) toDelete.getTag();
                mAdapter.add(tag);
                mSelectedArray.removeView(toDelete);
                break;
        }
    }

    private void addItem(Pair<String, String> item) {
        View rootView = LayoutInflater.from(mSelectedArray.getContext()).inflate(R.layout.rule_editor_item_string, mSelectedArray, false);
        ((TextView) rootView.findViewById(R.id.textField)).setText(Html.fromHtml("<b>"+item.second+"</b>"+"<br>"+item.first));

        View removeButton = rootView.findViewById(R.id.delete);
        removeButton.setTag(rootView);
        removeButton.setOnClickListener(this);
        rootView.setTag(item);

        mSelectedArray.addView(rootView);
        // Pair.equals compares both elements. A pair that is not in the list, such as one built
        // from a string in setStrings, leaves the list unchanged and sends no notification.
        mAdapter.remove(item);
    }

    public void setVisibility(int visible) {
        mRootView.setVisibility(visible);
    }

    public ArrayList<String> getStrings() {
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < mSelectedArray.getChildCount(); ++index) {
            Pair<String, String> tag = (Pair<String, String>) mSelectedArray.getChildAt(index).getTag();
            // A pair with first K and second N gives "N <K>".
            result.add(tag.second + " <" + tag.first + ">");
        }

        return result;
    }

    public void setStrings(ArrayList<String> list) {
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        for (String item : list) {
            // Only contacts still in the spinner list are searched. Matches are collected here and
            // rows are added in the loop below, so the list is not changed while it is being
            // searched.
            ArrayList<Pair<String, String>> adapterList = mAdapter.getData();
            boolean bFound = false;
            for (Pair<String, String> jwsCategory : adapterList) {
                // A string matches the first contact whose key, wrapped in angle brackets, appears
                // anywhere in it. So "N <K>" finds the pair with key K whatever the name part
                // says.
                if (item.contains("<" + jwsCategory.first + ">")) {
                    items.add(jwsCategory);
                    bFound = true;
                    break;
                }
            }

            // Not a known contact: build the entry from the "name <email>" string
            if (!bFound) {
                JwsRecipientInfo recipientInfo = JwsRecipientInfo.buildFromString(item);
                // The parsed email becomes first and the name becomes second, so the entry is
                // shown and returned like one built from the map.
                items.add(new Pair<>(recipientInfo.email, recipientInfo.name));
            }
        }

        for (Pair<String, String> item : items) {
            addItem(item);
        }
    }

    /**
     * Rebuilds the spinner list from the map, leaving out entries already chosen. Rows already
     * chosen stay in mSelectedArray.
     */
    public void notifyContactsUpdated(HashMap<String, Pair<String, String>> contactMap) {
        mAdapter.addAll(contactMap);
        // Each chosen row's pair is removed by equals. A row whose pair is not among the rebuilt
        // entries leaves the list as it is.
        for (int index = 0; index < mSelectedArray.getChildCount(); ++index) {
            mAdapter.remove((Pair<String, String>) mSelectedArray.getChildAt(index).getTag());
        }
    }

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

    class ContactsSpinnerAdapter extends BaseAdapter {
        /**
         * The live spinner list, returned as-is by getData. Only addAll clears and sorts it.
         */
        ArrayList<Pair<String, String>> mContacts = new ArrayList<>();

        ContactsSpinnerAdapter(HashMap<String, Pair<String, String>> contactMap) {
            addAll(contactMap);
        }

        public void addAll(HashMap<String, Pair<String, String>> contactMap) {
            // Clearing first makes addAll a full replace rather than a merge; the constructor goes
            // through the same path.
            mContacts.clear();
            Set<Map.Entry<String, Pair<String, String>>> set = contactMap.entrySet();
            for(Map.Entry entry : set) {
                // For a map entry with key K and value (N, X), the adapter holds (K, N); the
                // value's second element is not used.
                mContacts.add(new Pair<>((String)entry.getKey(), ((Pair<String, String>)entry.getValue()).first));
            }
            sort();
            notifyDataSetChanged();
        }

        public void remove(Pair<String, String> item) {
            boolean notify = mContacts.remove(item);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void add(Pair<String, String> item) {
            mContacts.add(item);
            notifyDataSetChanged();
        }

        public ArrayList<Pair<String, String>> getData() {
            return mContacts;
        }

        private void sort() {
            Comparator<Pair<String, String>> cmp = new Comparator<Pair<String, String>>() {
                @Override
                public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                    // Orders by second with String.compareTo, which is case-sensitive (upper case
                    // before lower case) and throws NullPointerException if either second is null.
                    return lhs.second.compareTo(rhs.second);
                }
            };
            Collections.sort(mContacts, cmp);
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

            Pair<String, String> item = getItem(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Drop-down rows use the same bold, two-line form as the chosen rows.
            textView.setText(Html.fromHtml("<b>"+item.second+"</b>"+"<br>"+item.first));
            return view;
        }

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Pair<String, String> getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list changes.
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

            Pair<String, String> item = getItem(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // The closed spinner shows the one-line "second <first>" form that getStrings also
            // produces.
            textView.setText(item.second+" <"+item.first+">");
            return view;
        }
    }
}
