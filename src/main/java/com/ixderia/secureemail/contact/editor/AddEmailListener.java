/*
 * Handles the add-email button: appends an empty email row, then lets the editor hide the button
 * once three rows exist.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class AddEmailListener implements View.OnClickListener {
	final ContactEditor editor;

	AddEmailListener(ContactEditor e) {
		editor = e;
	}
	@Override
	public void onClick(View v) {
		editor.emailRows.add(EmailFieldView.create(editor.activity, editor.emailsLayout, editor));
		editor.updateAddButtons();
	}
}
