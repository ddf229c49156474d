/*
 * Stores the AddressType picked in a row's spinner, then refreshes every row so that type drops
 * out of the other rows' choices.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;
import android.widget.AdapterView;

import com.ixderia.secureemail.model.JwsContactInfo;

class AddressTypeListener implements AdapterView.OnItemSelectedListener {
	final AddressRow editor;
	
	AddressTypeListener(AddressRow e) {
		editor = e;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes availableTypes, which refreshTypeChoices keeps in the same order as
		// the adapter.
		editor.address.type = JwsContactInfo.AddressType.values()[editor.availableTypes.get(position)];
		// other rows must no longer offer the type taken here
		editor.editor.refreshAddresses();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
}
