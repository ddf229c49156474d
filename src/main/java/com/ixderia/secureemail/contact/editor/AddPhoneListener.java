/*
 * Handles the add-phone button: appends a phone row, then lets the editor hide the button once
 * every phone type is used.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class AddPhoneListener implements View.OnClickListener {
	final ContactEditor editor;

	AddPhoneListener(ContactEditor e) {
		editor = e;
	}

	@Override
	public void onClick(View v) {
		editor.phoneRows.add(PhoneFieldView.create(editor.activity, editor.phonesLayout, editor));
		editor.updateAddButtons();
	}
}
