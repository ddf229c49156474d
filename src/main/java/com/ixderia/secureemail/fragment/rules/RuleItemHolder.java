/*
 * Binds the views of one rule row and leaves the type-specific parts to subclasses. The
 * constructor looks up every widget and fills the type spinner from getTypes(). It wires the
 * spinner's selection to setType() and creates the secondary spinner and the date, size, string,
 * contact and category editors hidden, so any of them is shown only by later subclass code. The
 * listener supplies contact and category data to the editors and receives the delete request for
 * this row.
 */
package com.ixderia.secureemail.fragment.rules;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.rules.controller.CategoriesPickerController;
import com.ixderia.secureemail.fragment.rules.controller.ContactsPickerController;
import com.ixderia.secureemail.fragment.rules.controller.FromToPickerController;
import com.ixderia.secureemail.fragment.rules.controller.StringsPickerController;
import com.ixderia.secureemail.model.JwsCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class RuleItemHolder {


    /**
     * Callbacks the holder depends on. The two data getters are read while the holder is being
     * built, and onDelete receives the holder whose delete button was tapped.
     */
    public interface RuleItemListener {
        void onDelete(RuleItemHolder holder);

        HashMap<String, Pair<String, String>> getContacts();

        ArrayList<JwsCategory> getCategories();

        HashMap<String, String> getFolderList();

    }

    final private TextView mHeader;

    View mRootView;
    Spinner mTypeSpinner;
    Spinner mSecondarySpinner;

    ArrayAdapter<String> mSecondarySpinnerAdapter;
    FromToPickerController<Date> mDatePicker;
    FromToPickerController<Integer> mSizePicker;
    StringsPickerController mStringArrayEditor;
    ContactsPickerController mContactsArrayEditor;
    CategoriesPickerController mCategoriesArrayEditor;
    RuleItemListener mListener;

    /**
     * The listener must be non-null and able to answer getContacts() and getCategories() here,
     * since both are called during construction.
     */
    public RuleItemHolder(View view, RuleItemListener listener) {
        mRootView = view;
        mListener = listener;

        mTypeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
        mHeader = (TextView) view.findViewById(R.id.header);

        // getTypes() runs inside this constructor, before any subclass field initializers, so a
        // subclass implementation must not rely on its own instance fields.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, getTypes());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(spinnerAdapter);
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is an index into the list that getTypes() returned.
                setType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSecondarySpinner = (Spinner) view.findViewById(R.id.sub_spinner);
        mSecondarySpinner.setVisibility(View.GONE);
        // The secondary spinner starts with an empty list. Filling mSecondarySpinnerAdapter and
        // making the spinner visible are left to subclass code.
        mSecondarySpinnerAdapter = new ArrayAdapter<>(mSecondarySpinner.getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        mSecondarySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSecondarySpinner.setAdapter(mSecondarySpinnerAdapter);

        mDatePicker = new FromToPickerController<>(view.findViewById(R.id.date_picker), Date.class);
        mDatePicker.setVisibility(View.GONE);

        mSizePicker = new FromToPickerController<>(view.findViewById(R.id.size_picker), Integer.class);
        mSizePicker.setVisibility(View.GONE);

        mStringArrayEditor = new StringsPickerController(view.findViewById(R.id.string_array_editor));
        mStringArrayEditor.setVisibility(View.GONE);

        mContactsArrayEditor = new ContactsPickerController(view.findViewById(R.id.contact_array_editor),
                mListener.getContacts());
        mContactsArrayEditor.setVisibility(View.GONE);

        mCategoriesArrayEditor = new CategoriesPickerController(view.findViewById(R.id.categories_array_editor),
                mListener.getCategories());
        mCategoriesArrayEditor.setVisibility(View.GONE);

        // Passes this holder itself so the listener can tell which row to remove.
        view.findViewById(R.id.delete).setOnClickListener(deleteButton -> mListener.onDelete(RuleItemHolder.this));
    }

    /**
     * id is a string resource id, as TextView.setText(int) expects, not literal text.
     */
    public void setHeader(int id) {
        mHeader.setText(id);
    }

    public abstract boolean isValid();

    public abstract ArrayList<String> getTypes();

    public abstract void setType(int selected);


}
