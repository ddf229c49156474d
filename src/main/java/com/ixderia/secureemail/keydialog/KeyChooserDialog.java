/*
 * Shows a themed list dialog from which the user picks one key pair. showKeyChooser wraps the
 * given array in a KeyPairAdapter, creates the dialog and then hands the dialog back to the
 * adapter. Each row carries its own KeyItemClickListener, which calls onKeyClicked with the row's
 * position; that method reports the chosen key to the callback and dismisses the dialog. The
 * adapter holds the caller's array rather than a copy, so the array must not change while the
 * dialog is open.
 */
package com.ixderia.secureemail.keydialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.KeyChoiceCallback;
import com.ixderia.secureemail.pgp.keys.TrustLevels;

public class KeyChooserDialog {

	/**
	 * The method is synchronized on the class, so concurrent calls build and show their dialogs
	 * one at a time. The theme is set on the context before the builder reads it.
	 */
	public synchronized static void showKeyChooser(Context context, String userID, KeyPairInformation[] keyInformationList, KeyChoiceCallback keyChoiceCallback) {
		context.setTheme(SecureEmailApplication.getK9ThemeResourceId(true));
		KeyPairAdapter keyPairAdapter = new KeyPairAdapter(context, keyInformationList, keyChoiceCallback);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.choose_key);
		// A null listener is passed because taps are handled by the listener that getView sets on
		// each row view, not by the dialog.
		builder.setAdapter(keyPairAdapter, null);

		Dialog dialog = builder.create();
		// Must happen before any row can be tapped, since onKeyClicked dismisses the dialog
		// through this reference.
		keyPairAdapter.setDialog(dialog);
		// The system alert window type lets the dialog appear above other windows; it has to be
		// set before show() attaches the window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	static class KeyPairAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final KeyPairInformation[] keyPairs;
		private final KeyChoiceCallback listener;
		private Dialog dialog;

		public KeyPairAdapter(Context context, KeyPairInformation[] keyPairs, KeyChoiceCallback listener) {
			this.keyPairs = keyPairs;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return keyPairs.length;
		}

		@Override
		public Object getItem(int i) {
			return getKeyPair(i);
		}

		public KeyPairInformation getKeyPair(int position) {
			return keyPairs[position];
		}

		@Override
		public long getItemId(int i) {
			// The key's own ID serves as the row ID.
			return keyPairs[i].getKeyID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflateItem(position, parent);
			} else {
				view = convertView;
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(getKeyPair(position).getKeyIDHex().toUpperCase());

			TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
			subtitle.setText(getKeyPair(position).getCreationTime().toString());

			ImageView chevron = (ImageView) view.findViewById(R.id.chevron);
			chevron.setImageResource(TrustLevels.getTrustIcon(getKeyPair(position).getTrust()));

			// A fresh listener is bound on every call, so a recycled row reports its current
			// position and not the one it was first inflated for.
			view.setOnClickListener(KeyItemClickListener.create(this, position));

			return view;
		}

		void onKeyClicked(int position, View clickedView) {
			listener.onKeyChosen(keyPairs[position]);
			dialog.dismiss();
		}

		private View inflateItem(int position, ViewGroup parent) {
			return inflater.inflate(R.layout.se_select_key_list_item, parent, false);
		}

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}
	}
}
