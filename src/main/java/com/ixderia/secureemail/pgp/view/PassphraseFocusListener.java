/*
 * Shows a length error on PassphraseView's passphrase field when it loses focus holding fewer than
 * 8 or more than 32 characters. This is the same rule that validate applies.
 */
package com.ixderia.secureemail.pgp.view;

import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.DialogUtil;

class PassphraseFocusListener implements View.OnFocusChangeListener {
    final PassphraseView view;

    PassphraseFocusListener(PassphraseView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The check runs only on focus loss, so no error appears while typing; an empty field
        // counts as length 0 and fails.
        if (!hasFocus) {
            int length = this.view.passphraseField.getText().toString().length();
            if (length < 8 || length > 32) {
                DialogUtil.setFieldError(this.view.passphraseField, this.view.context.getString(R.string.pass_phrase_length_limit));
            }
        }
    }
}
