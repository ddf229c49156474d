/*
 * Lets the user tick categories for an account and hands the ticked ones to a listener.
 * newInstance stores the account, the listener and the guids of the categories already present.
 * onCreateDialog loads the account's full category list. If that list is empty, it shows an
 * explanatory dialog with a link built from the account's OWA URL. Otherwise it builds a
 * multi-choice list, pre-checks the rows whose guid was present, and wires the OK, cancel and
 * manage buttons. OK maps the checked positions back to the loaded list.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEManageCategory;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.view.CategoriesRingView;

import java.util.ArrayList;
import java.util.List;

public class ChooseCategoriesDialogMaterial extends DialogFragment implements View.OnClickListener {
    /**
     * Request code passed along with the activity to SEManageCategory.manageCategories.
     */
    public static final int REQUEST_CEATGORIES = 13;
    private Account mAccount;
    private OnCategoriesSelectedListener mListener;
    /**
     * Holds guids rather than category objects, so prepareList matches categories by guid and not
     * by object identity.
     */
    private ArrayList<String> mPresentCategories;
    private ListView mList;
    private ArrayList<JwsCategory> mAllCategories;

    public static ChooseCategoriesDialogMaterial newInstance(Account account, ArrayList<JwsCategory> presentCategories, OnCategoriesSelectedListener listener) {
        ChooseCategoriesDialogMaterial dialog = new ChooseCategoriesDialogMaterial();
        dialog.setPresentCategories(presentCategories);
        dialog.setAccount(account);
        dialog.setListener(listener);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reloaded on every dialog creation, so the list reflects the account's categories at that
        // moment.
        mAllCategories = CategoryUtil.loadCategories(mAccount);
        if (mAllCategories.isEmpty()) {
            // On this path no list, adapter or click handlers are set up; the only action is the
            // OK button that dismisses.
            return buildLanguageErrorDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.se_dialog_choose_categories, null);
            builder.setView(view);

            mList = (ListView) view.findViewById(R.id.categories);

            // Must follow the mList assignment, since prepareList sets the adapter and checks on
            // that view.
            prepareList();

            view.findViewById(R.id.manage_categories).setOnClickListener(this);
            view.findViewById(R.id.ok_button).setOnClickListener(this);
            view.findViewById(R.id.cancel_button).setOnClickListener(this);

            return builder.create();
        }
    }

    private void prepareList() {
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ChooseCategoriesAdapter adapter = new ChooseCategoriesAdapter(getActivity(), 0, mAllCategories);
        mList.setAdapter(adapter);
        // Pre-checks by guid. With present guids {g2} and loaded categories [g1, g2, g3], only
        // position 1 starts checked.
        for (int i = 0; i < adapter.getCount(); i++) {
            JwsCategory category = adapter.getItem(i);
            mList.setItemChecked(i, mPresentCategories.contains(category.guid));
        }
    }

    private Dialog buildLanguageErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setup_language_first_title);
        View view = getActivity().getLayoutInflater().inflate(R.layout.setup_language_dialog, null);
        ((TextView) view.findViewById(R.id.link)).setText(Html.fromHtml("<a href=\"" + mAccount.getOwaUrl() + "\">" + mAccount.getOwaUrl() + "</a>"));
        ((TextView) view.findViewById(R.id.link)).setMovementMethod(LinkMovementMethod.getInstance());
        // The view holds a clickable link: LinkMovementMethod makes the anchor built from the OWA
        // URL open when tapped.
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Only the guid of each category is kept; the passed list itself is not stored.
     */
    private void setPresentCategories(ArrayList<JwsCategory> presentCategories) {
        mPresentCategories = new ArrayList<>();
        for (JwsCategory category : presentCategories) {
            mPresentCategories.add(category.guid);
        }
    }

    private void setAccount(Account account) {
        mAccount = account;
    }

    private void setListener(OnCategoriesSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // The listener is called before dismiss with a fresh list built from the current
                // check state.
                mListener.onSelected(getSelected());
                dismiss();
                break;
            case R.id.manage_categories:
                // Opens the management screen and closes this dialog, so any ticks made here are
                // dropped without calling the listener.
                SEManageCategory.manageCategories(getActivity(), mAccount, REQUEST_CEATGORIES);
                dismiss();
                break;
            case R.id.cancel_button:
                dismiss();
                break;
        }
    }

    private ArrayList<JwsCategory> getSelected() {
        // Positions line up with mAllCategories because the adapter was built from that same list.
        // A position that was never toggled reads as false from the SparseBooleanArray.
        final SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
        ArrayList<JwsCategory> result = new ArrayList<>();
        for (int i = 0; i < mList.getCount(); i++) {
            if (checkedPositions.get(i)) {
                result.add(mAllCategories.get(i));
            }
        }
        return result;
    }

    public interface OnCategoriesSelectedListener {
        void onSelected(ArrayList<JwsCategory> lst);
    }

    /**
     * The resource id passed to the super constructor is 0 because getView inflates
     * se_category_item itself and never uses the default row layout.
     */
    private class ChooseCategoriesAdapter extends ArrayAdapter<JwsCategory> {
        LayoutInflater mInflater;

        public ChooseCategoriesAdapter(Context context, int resource, List<JwsCategory> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; only new rows go through newView, which
            // attaches the holder as the tag.
            View v = convertView;
            if (v == null) {
                v = newView(mInflater, position, parent);
            }
            CategoryHolder h = (CategoryHolder) v.getTag();

            // Reassigned on every bind because a recycled row's holder still points at whatever
            // category it showed before.
            h.item = getItem(position);

            h.name.setText(h.item.name);
            //noinspection ConstantConditions
            h.colorView.setColor(CategoryUtil.colorByCategory.get(h.item.color));
            // The ring color comes from looking up the category's color key in
            // CategoryUtil.colorByCategory.
            return v;
        }

        private View newView(LayoutInflater inflater, int position, ViewGroup parent) {
            View v = inflater.inflate(R.layout.se_category_item, parent, false);
            CategoryHolder h = new CategoryHolder();
            h.colorView = (CategoriesRingView) v.findViewById(R.id.category_color);
            h.name = (TextView) v.findViewById(R.id.category_name);
            v.setTag(h);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which matches how getSelected indexes checked items.
            return position;
        }
    }

    /**
     * Caches a row's child views so rebinding skips findViewById.
     */
    private class CategoryHolder {
        CategoriesRingView colorView;
        TextView name;
        JwsCategory item;
    }
}
