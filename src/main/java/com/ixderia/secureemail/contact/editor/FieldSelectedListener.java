/*
 * Reveals the optional field the user picked in the add-field dialog; the picked index points into
 * hiddenViews, which showHiddenFields filled in the same order as the dialog's labels.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

import com.ixderia.secureemail.fragment.dialog.AddFieldDialog;

import java.util.ArrayList;

class FieldSelectedListener implements AddFieldDialog.OnFieldSelectedListener {
	final ContactEditor editor;
	final ArrayList hiddenViews;
	
	FieldSelectedListener(ContactEditor e, ArrayList h) {
		editor = e;
		hiddenViews = h;
	}
	
	@Override
	public void onSelect(int field) {
		((View) hiddenViews.get(field)).setVisibility(View.VISIBLE);
		editor.updateAddButtons();

	}	
}
