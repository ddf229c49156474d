/*
 * Listens for clicks on a phone row's delete button and forwards each click to the owning row's
 * remove method.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class PhoneDeleteListener implements View.OnClickListener {
    final PhoneFieldView owner;

    PhoneDeleteListener(PhoneFieldView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.remove();
    }
}
