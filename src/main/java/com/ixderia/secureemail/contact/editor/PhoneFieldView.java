/*
 * Builds one editable phone row inside a contact editor's LinearLayout, made of a type spinner, a
 * number field and a delete button. The spinner lists only the type ordinals the host returns from
 * availablePhoneTypes, kept in typePositions. Because of this, a spinner position is not an enum
 * ordinal, and every lookup goes through that list. refreshTypes rebuilds the spinner from the
 * host and runs from populate. PhoneTypeSelectedListener writes the chosen type back and asks the
 * host to refresh its phones. remove detaches the row and does the same after updating the host's
 * add buttons.
 */
package com.ixderia.secureemail.contact.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;

public class PhoneFieldView {

    ContactEditor host;

    JwsContactInfo.PhoneTypes type;
    /**
     * Maps each spinner position to a PhoneTypes ordinal; for example, [0, 2] puts ordinal 2 at
     * position 1.
     */
    ArrayList<Integer> typePositions;
    private Context context;
    private String phone;
    private EditText phoneField;
    private View view;
    private LinearLayout layout;
    private Spinner typeSpinner;
    private ImageButton deleteButton;

    ArrayAdapter<String> typeAdapter;

    private PhoneFieldView(Context context, LinearLayout layout, String phone, JwsContactInfo.PhoneTypes
            type, ContactEditor host) {
        this(context, layout, host);
        this.phone = phone;
        this.type = type;
    }

    private PhoneFieldView(Context context, LinearLayout layout, ContactEditor host) {
        this.context = context;
        this.layout = layout;
        this.host = host;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        view = inflater.inflate(R.layout.contact_phone_view, this.layout, false);
        typeSpinner = view.findViewById(R.id.type_spinner);
        phoneField = view.findViewById(R.id.phone_field);
        deleteButton = (ImageButton) view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new PhoneDeleteListener(this));

        typeAdapter = new ArrayAdapter<String>(this.context, android.R.layout
                .simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        // Filled here as well as in refreshTypes, so the selection listener set below never reads
        // a null list.
        this.typePositions = host.availablePhoneTypes(this);
        this.typeSpinner.setOnItemSelectedListener(new PhoneTypeSelectedListener(this));
    }

    /**
     * Rebuilds the spinner from the host's current list. The host must return at least one
     * position, because the fallback branch reads element 0.
     */
    public void refreshTypes() {
        this.typePositions = this.host.availablePhoneTypes(this);
        ArrayList<String> labels = new ArrayList<String>();
        String[] phoneTypes = context.getResources().getStringArray(R.array.phone_types_entries);
        // This is decided before the adapter is cleared: the current type is kept only if the host
        // still offers its ordinal.
        boolean keepType = this.type != null && typePositions.contains(this.type.ordinal());
        for (Integer i : typePositions) {
            labels.add(phoneTypes[i]);
        }
        typeAdapter.clear();
        typeAdapter.addAll(labels);
        if (keepType) {
            typeSpinner.setSelection(typePositions.indexOf(this.type.ordinal()));
        } else {
            // Otherwise the first offered type is adopted; for example, typePositions [1, 3] sets
            // type to values()[1] at spinner position 0.
            this.type = JwsContactInfo.PhoneTypes.values()[typePositions.get(0)];
            typeSpinner.setSelection(typePositions.indexOf(this.type.ordinal()));
        }
    }

    public void populate() {
        this.refreshTypes();

        if (!StringUtils.isNullOrEmpty(phone)) {
            phoneField.setText(phone);
        }
        layout.addView(view);
    }

    /**
     * The row's fields are cleared first. The row then leaves host.phoneRows before
     * updateAddButtons and refreshPhones run, so both see the list without it.
     */
    public void remove() {
        this.type = null;
        this.phone = null;
        layout.removeView(view);
        this.host.phoneRows.remove(this);
        this.host.updateAddButtons();
        this.host.refreshPhones();
    }

    public String getPhone() {
        return phoneField.getText().toString();
    }

    /**
     * Returns the tracked field instead of reading the spinner, because spinner positions are not
     * ordinals here.
     */
    public JwsContactInfo.PhoneTypes getType() {
        return this.type;
    }

    public static PhoneFieldView create(Context context, LinearLayout layout, String phone, JwsContactInfo.PhoneTypes type,
                                        ContactEditor host) {
        PhoneFieldView field = new PhoneFieldView(context, layout, phone, type, host);
        field.populate();
        return field;
    }

    public static PhoneFieldView create(Context context, LinearLayout layout, ContactEditor host) {
        PhoneFieldView field = new PhoneFieldView(context, layout, host);
        field.populate();
        return field;
    }
}
