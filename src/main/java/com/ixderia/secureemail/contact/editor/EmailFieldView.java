/*
 * Builds one editable email row inside a contact editor's LinearLayout, made of a type spinner, an
 * address field and a delete button. A static create method builds the row and then calls populate
 * to apply any initial address and type and to attach the view. The spinner gets one label per
 * email type in enum order, so a spinner position equals the type's ordinal; populate and getType
 * both rely on this. The delete button leads to remove, which detaches the row and updates the
 * host's row list and add buttons.
 */
package com.ixderia.secureemail.contact.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.util.StringUtils;

public class EmailFieldView {

    private JwsContactInfo.EmailType type;
    private String email;
    private EditText emailField;
    private View view;
    private LinearLayout layout;
    private Spinner typeSpinner;
    private ContactEditor host;

    private EmailFieldView(Context context, LinearLayout layout, String email, JwsContactInfo.EmailType
            type, ContactEditor host) {
        this(context, layout, host);
        this.email = email;
        this.type = type;
    }

    private EmailFieldView(Context context, LinearLayout layout, ContactEditor host) {
        this.layout = layout;
        this.host = host;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without attaching, so the parent's layout params apply; populate
        // adds it to the layout later.
        view = inflater.inflate(R.layout.contact_email_view, this.layout, false);
        typeSpinner = view.findViewById(R.id.type_field);
        ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R
                .layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(getTypeLabels(context));
        typeSpinner.setAdapter(adapter);
        emailField = view.findViewById(R.id.email_field);
        view.findViewById(R.id.delete).setOnClickListener(new EmailDeleteListener(this));
    }

    public void populate() {
        if (type != null) {
            typeSpinner.setSelection(type.ordinal());
        }
        if (!StringUtils.isNullOrEmpty(email)) {
            emailField.setText(email);
        }
        // Both create methods end here, so every row they return is already on screen.
        layout.addView(view);
    }

    public void remove() {
        // The row leaves the host's list before updateAddButtons runs, so the host sees the
        // reduced row count.
        host.emailRows.remove(this);
        layout.removeView(view);
        host.updateAddButtons();
    }

    public String getEmail() {
        return emailField.getText().toString();
    }

    public JwsContactInfo.EmailType getType() {
        // The spinner position maps straight back to the enum, which works because getTypeLabels
        // adds labels in values() order.
        return JwsContactInfo.EmailType.values()[typeSpinner.getSelectedItemPosition()];
    }

    public static EmailFieldView create(Context context, LinearLayout layout, String email, JwsContactInfo.EmailType type,
                                        ContactEditor host) {
        EmailFieldView field = new EmailFieldView(context, layout, email, type, host);
        field.populate();
        return field;
    }

    public static EmailFieldView create(Context context, LinearLayout layout, ContactEditor host) {
        EmailFieldView field = new EmailFieldView(context, layout, host);
        field.populate();
        return field;
    }

    /**
     * Returns one label per EmailType in declaration order, each read from that type's string
     * resource.
     */
    public String[] getTypeLabels(Context ctx) {
        String[] labels = new String[JwsContactInfo.EmailType.values().length];
        for (int i = 0; i < JwsContactInfo.EmailType.values().length; i++) {
            labels[i] = ctx.getString(JwsContactInfo.EmailType.values()[i].getStringRes());
        }
        return labels;
    }
}
