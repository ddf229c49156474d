/*
 * Builds and manages one editable postal-address row inside the editor's address list. A row is
 * made through create, which inflates the view and picks a type no other row holds; show then
 * fills the text fields, loads the type spinner and attaches the view. The spinner lists only the
 * types returned by the editor's availableAddressTypes, so availableTypes maps spinner positions
 * to AddressType ordinals, and both the type listener and refreshTypeChoices rely on that mapping.
 * readAddress writes the fields back into the held Address, and remove detaches the row and frees
 * its type for the other rows.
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
import com.ixderia.secureemail.model.JwsContactInfo.Address;
import com.ixderia.secureemail.model.JwsContactInfo.AddressType;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;

public class AddressRow {
	private Context context;
	ContactEditor editor;
	/**
	 * Ordinals of the address types this row may take, in ascending order; index i matches spinner
	 * position i.
	 */
	ArrayList<Integer> availableTypes;
	JwsContactInfo.Address address;
	ArrayAdapter<String> typeAdapter;

	private View view;
	private LinearLayout layout;
	private Spinner typeSpinner;
	private ImageButton deleteButton;
	private EditText cityField;
	private EditText stateField;
	private EditText postalCodeField;
	private EditText streetField;
	private EditText countryField;

	/**
	 * The delegated constructor runs first while address is still null, so it builds a default
	 * Address; assigning a afterwards replaces that default with the given one and its own type.
	 */
	private AddressRow(Context c, LinearLayout l, Address a, ContactEditor e) {
		this(c, l, e);
		address = a;
	}

	private AddressRow(Context c, LinearLayout l, ContactEditor e) {
		context = c;
		layout = l;
		editor = e;
		view = LayoutInflater.from(context).inflate(R.layout.contact_address_view, layout, false);

		typeSpinner = (Spinner) view.findViewById(R.id.address_type);
		streetField = (EditText) view.findViewById(R.id.street_field);
		cityField = (EditText) view.findViewById(R.id.city_field);
		postalCodeField = (EditText) view.findViewById(R.id.postal_code_field);
		stateField = (EditText) view.findViewById(R.id.state_field);
		countryField = (EditText) view.findViewById(R.id.country_field);

		deleteButton = (ImageButton) view.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new AddressDeleteListener(this));

		availableTypes = editor.availableAddressTypes(this);

		// Taking element 0 needs at least one free type, which holds because the editor hides the
		// add button once the row count equals the number of types. This row is not yet in
		// addressRows, so every existing row's type is excluded.
		if (address == null) {
			address = new Address();
			address.type = AddressType.values()[availableTypes.get(0)];
		}

		typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		availableTypes = editor.availableAddressTypes(this);
		typeSpinner.setOnItemSelectedListener(new AddressTypeListener(this));
	}

	public void refreshTypeChoices() {
		availableTypes = editor.availableAddressTypes(this);
		ArrayList<String> allEntries = new ArrayList<String>();
		String[] entries = context.getResources().getStringArray(R.array.address_types_entries);
		// The current type is kept only if no other row has taken it; otherwise the row switches
		// to the first free type. Example: own ordinal 2 with another row holding 0 gives [1,2],
		// so the selection is index 1.
		boolean typeAlreadySet = address.type != null && availableTypes.contains(address.type.ordinal());
		for (Integer entry : availableTypes) {
			allEntries.add(entries[entry]);
		}
		// The adapter is rebuilt from the same list as availableTypes, so spinner positions stay
		// aligned with ordinals.
		typeAdapter.clear();
		typeAdapter.addAll(allEntries);
		if (typeAlreadySet) {
			typeSpinner.setSelection(availableTypes.indexOf(address.type.ordinal()));
		} else {
			address.type = AddressType.values()[availableTypes.get(0)];
			typeSpinner.setSelection(availableTypes.indexOf(address.type.ordinal()));
		}
		typeSpinner.setSelection(typeAlreadySet ? availableTypes.indexOf(address.type.ordinal()) : 0);
	}

	public void show() {
		if (address != null) {
			if (!StringUtils.isNullOrEmpty(address.addressStreet)) {
				streetField.setText(address.addressStreet);
			}
			if (!StringUtils.isNullOrEmpty(address.addressCity)) {
				cityField.setText(address.addressCity);
			}
			if (!StringUtils.isNullOrEmpty(address.addressPostalCode)) {
				postalCodeField.setText(address.addressPostalCode);
			}
			if (!StringUtils.isNullOrEmpty(address.addressState)) {
				stateField.setText(address.addressState);
			}
			if (!StringUtils.isNullOrEmpty(address.addressCountry)) {
				countryField.setText(address.addressCountry);
			}
		} else {
			address = new Address();
		}
		// The spinner is filled before the view joins the layout.
		refreshTypeChoices();
		layout.addView(view);
	}

	/**
	 * The row leaves addressRows before refreshAddresses runs, because that refresh calls getType
	 * on every listed row and this row's address has just been set to null.
	 */
	public void remove() {
		address = null;
		layout.removeView(view);
		editor.addressRows.remove(this);
		editor.updateAddButtons();
		editor.refreshAddresses();
	}

	/**
	 * Overwrites the Address this row holds, which for a loaded contact is the same object passed
	 * to create; blank fields become empty strings rather than null.
	 */
	public Address readAddress() {
		address.addressStreet = streetField.getText().toString();
		address.addressState = stateField.getText().toString();
		address.addressPostalCode = postalCodeField.getText().toString();
		address.addressCountry = countryField.getText().toString();
		address.addressCity = cityField.getText().toString();
		return address;
	}

	public static AddressRow create(Context c, LinearLayout l, Address a, ContactEditor e) {
		AddressRow addressRow = new AddressRow(c, l, a, e);
		addressRow.show();
		return addressRow;
	}

	public static AddressRow create(Context c, LinearLayout l, ContactEditor e) {
		AddressRow addressRow = new AddressRow(c, l, e);
		addressRow.show();
		return addressRow;
	}

	public AddressType getType() {
		return address.type;
	}

}
