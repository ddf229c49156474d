/*
 * Binds one row position of the key chooser list to its adapter, so that a tap on that row calls
 * onKeyClicked with the position and the tapped view.
 */
package com.ixderia.secureemail.keydialog;

import android.view.View;

final class KeyItemClickListener implements View.OnClickListener {
	private final KeyChooserDialog.KeyPairAdapter adapter;
	private final int position;

	private KeyItemClickListener(KeyChooserDialog.KeyPairAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	public static View.OnClickListener create(KeyChooserDialog.KeyPairAdapter adapter, int position) {
		return new KeyItemClickListener(adapter, position);
	}

	@Override
	public void onClick(View v) {
		adapter.onKeyClicked(position, v);
	}
}
