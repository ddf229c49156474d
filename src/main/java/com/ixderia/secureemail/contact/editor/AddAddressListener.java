/*
 * Handles the add-address button: appends a new address row to the editor, then re-evaluates which
 * add buttons stay visible.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class AddAddressListener implements View.OnClickListener {
	final ContactEditor editor;

	AddAddressListener(ContactEditor e) {
		editor = e;
	}
	@Override
	public void onClick(View v) {
		editor.addressRows.add(AddressRow.create(editor.activity, editor.addressesLayout, editor));
		editor.updateAddButtons();
	}

}
