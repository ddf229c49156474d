/*
 * Handles the custom-field button by asking the editor to offer its still-hidden optional fields.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class AddCustomFieldListener implements View.OnClickListener {
	final ContactEditor editor;
	
	AddCustomFieldListener(ContactEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		editor.showHiddenFields();
	}

}
