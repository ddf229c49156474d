/*
 * Shows the outcome of a restore as a flat list and lets the user finish it. The fragment gets the
 * KeyImporter that ran the import through getInstance. Once its view exists, the adapter turns
 * that importer's groups from getKeys into rows: one heading per group, one row per key with its
 * import state, and an optional settings row. Picking the OK menu item hands control back to the
 * importer through completeImport. ResultObject is the row model that the adapter builds up front
 * and that getView renders by its type.
 */
package com.ixderia.secureemail.fragment.restore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class ResultFragment extends BaseRestoreFragment {
    /**
     * Attaches the controller at creation; onViewCreated and the OK handler both read it back
     * through getRestoreController.
     */
    public static ResultFragment getInstance(KeyImporter controller) {
        ResultFragment fragment = new ResultFragment();
        fragment.setRestoreController(controller);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which supplies the OK item that ends the
        // import.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.import_all_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));

        ListView mailList = (ListView) view.findViewById(R.id.list);
        // The rows are computed once here from the controller's current groups, so later changes
        // to those groups show only if a new adapter is built.
        mailList.setAdapter(new ResultListAdapter(getContext(), getRestoreController().getKeys()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items added by the host activity or other fragments, leaving the OK
        // item as the only action.
        menu.clear();
        menuInflater.inflate(R.menu.menu_ok, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // Returning true marks the click as handled; other ids fall through to the default
            // handling.
            case R.id.ok:
                getRestoreController().completeImport();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Flattens all groups into one list at construction, so each position maps straight to a row.
     */
    private class ResultListAdapter extends BaseAdapter {
        ArrayList<ResultObject> results;
        LayoutInflater mInflater;

        public ResultListAdapter(Context context, ArrayList<ConversationGroup> groups) {
            results = new ArrayList<>();
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Example: a group with an empty sortKey, two message entries and a non-empty
            // folderName yields four rows: a TITLE row showing the app_settings string, two KEY
            // rows in the map's iteration order, then a SETTINGS row.
            for (ConversationGroup conversationGroup : groups) {
                String title = StringUtils.isNullOrEmpty(conversationGroup.sortKey) ?
                    getString(R.string.app_settings) : conversationGroup.sortKey;
                results.add(new ResultObject(ResultObject.ResultType.TITLE, title));
                for (Map.Entry<Long, ConversationGroup.ImportState> entry : conversationGroup.messages.entrySet()) {
                    results.add(new ResultObject(entry, context));
                }
                // A group without a folder name gets no settings row.
                if (!StringUtils.isNullOrEmpty(conversationGroup.folderName)) {
                    results.add(new ResultObject(ResultObject.ResultType.SETTINGS, getString(R.string.settings_), conversationGroup.state, context));
                }
            }
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public ResultObject getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            ResultObject item = getItem(position);
            // Row kind as the ordinal of ResultType: TITLE 0, KEY 1, SETTINGS 2.
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ResultObject resultObject = getItem(position);
            // TITLE rows use the subtitle layout and fill only the name; KEY and SETTINGS rows
            // share the item layout and also show the result text.
            switch (resultObject.type) {
                case TITLE:
                    view = mInflater.inflate(R.layout.se_list_subtitle, parent, false);
                    ((TextView) view.findViewById(R.id.name)).setText(resultObject.name);
                    break;
                case KEY:
                case SETTINGS:
                    view = mInflater.inflate(R.layout.import_all_list_item, parent, false);
                    ((TextView) view.findViewById(R.id.name)).setText(resultObject.name);
                    ((TextView) view.findViewById(R.id.result)).setText(resultObject.result);
                    break;
            }
            return view;
        }
    }

    /**
     * Row model: name is the left-hand text, and result is the status text, which stays null for
     * TITLE rows.
     */
    static class ResultObject {
        public enum ResultType {
            TITLE,
            KEY,
            SETTINGS
        }
        public ResultType type;
        public String name;
        public String result;

        public ResultObject(ResultType type, String name) {
            this.type = type;
            this.name = name;
        }

        @SuppressLint("DefaultLocale")
        public ResultObject(Map.Entry<Long, ConversationGroup.ImportState> entry, Context context){
            this.type = ResultType.KEY;
            // Key ids are shown as 16 upper-case hex digits, zero-padded. For example, 255 becomes
            // 00000000000000FF, and a negative id such as -1 prints its two's-complement form
            // FFFFFFFFFFFFFFFF.
            name = String.format("%016x", entry.getKey()).toUpperCase();
            switch (entry.getValue()){
                case NOT_IMPORTED:
                    result = context.getResources().getString(R.string.not_imported);
                    break;
                // The full and the public-only already-present states show the same text.
                case PRESENT:
                case PUBLIC_PRESENT:
                    result = context.getResources().getString(R.string.already_present);
                    break;
                case IMPORTED:
                    result = context.getResources().getString(R.string.imported);
                    break;
                case PUBLIC_IMPORTED:
                    result = context.getResources().getString(R.string.public_imported);
                    break;
            }
        }

        public ResultObject(ResultType type, String name, ConversationGroup.BackupState state, Context context) {
            this.type = type;
            this.name = name;
            // Only RESTORED counts as imported; every other backup state reads as not imported.
            switch (state){
                case RESTORED:
                    result = context.getResources().getString(R.string.imported);
                    break;
                default:
                    result = context.getResources().getString(R.string.not_imported);
            }
        }
    }
}
