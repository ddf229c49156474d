/*
 * Deletes the address row it was built for when that row's delete button is tapped.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class AddressDeleteListener implements View.OnClickListener {
	final AddressRow editor;
	
	AddressDeleteListener(AddressRow e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		editor.remove();
	}

}
