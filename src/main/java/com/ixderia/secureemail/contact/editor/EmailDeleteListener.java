/*
 * Listens for clicks on an email row's delete button and hands each click to the owning row, which
 * removes itself.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;

class EmailDeleteListener implements View.OnClickListener {
    final EmailFieldView owner;

    EmailDeleteListener(EmailFieldView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.remove();
    }
}
