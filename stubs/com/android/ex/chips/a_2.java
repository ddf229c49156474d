// Stand-in for the base recipient suggestion adapter of the com.android.ex.chips library (not served by any registry).
package com.android.ex.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class a_2 extends BaseAdapter implements Filterable {

    private final Context mContext;
    private List<ac> mEntries = new ArrayList<ac>();

    public a_2(Context context) {
        mContext = context;
    }

    /**
     * Entries known for the given addresses, keyed by address.
     */
    public abstract Map<String, ac> getMatchingRecipients(Set<String> addresses);

    /**
     * Entries that match the typed text.
     */
    public abstract List<ac> getAdditionalRecipients(CharSequence constraint);

    /**
     * The given entries without duplicates.
     */
    public abstract List<ac> distinctEntries(List<ac> entries);

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public ac getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each row shows only the entry's toString text in the platform's one-line dropdown layout,
     * unlike the chips library, whose rows show name, address and photo.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(getItem(position).toString());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ac> entries = TextUtils.isEmpty(constraint) ? new ArrayList<ac>()
                        : distinctEntries(getAdditionalRecipients(constraint));
                results.values = entries;
                results.count = entries.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mEntries = results.values == null ? new ArrayList<ac>() : (List<ac>) results.values;
                if (mEntries.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue.toString();
            }
        };
    }
}
