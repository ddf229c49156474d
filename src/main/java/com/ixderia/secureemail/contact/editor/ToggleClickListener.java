/*
 * Expands or collapses a section panel when its CheckedTextView header is tapped. One stateless
 * shared instance serves every header, and each header's tag must hold the ExpandablePanel it
 * controls.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;
import android.widget.CheckedTextView;

import com.ixderia.secureemail.view.ExpandablePanel;

final class ToggleClickListener implements View.OnClickListener {

	private static final ToggleClickListener INSTANCE = new ToggleClickListener();

	private ToggleClickListener() {}

	public static View.OnClickListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void onClick(View v) {
		((CheckedTextView) v).toggle();
		// The state is read after toggling, so a checked header expands its panel and an unchecked
		// one collapses it.
		boolean isChecked = ((CheckedTextView) v).isChecked();
		ExpandablePanel view = ((ExpandablePanel) v.getTag());
		if (isChecked) view.expand();
		else view.collapse();
	}

}
