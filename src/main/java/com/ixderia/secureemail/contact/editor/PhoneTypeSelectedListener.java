/*
 * Writes a phone row's spinner choice back to the row and tells the host to refresh its phone
 * rows.
 */
package com.ixderia.secureemail.contact.editor;

import android.view.View;
import android.widget.AdapterView;

import com.ixderia.secureemail.model.JwsContactInfo;

class PhoneTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final PhoneFieldView owner;

    PhoneTypeSelectedListener(PhoneFieldView owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is translated through typePositions; for example, position 1 of [0,
        // 2] gives values()[2].
        this.owner.type = JwsContactInfo.PhoneTypes.values()[owner.typePositions.get(position)];
        this.owner.host.refreshPhones();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
