/*
 * Lists the two contact sources, each paired with the string resource that labels its tab.
 */
package com.ixderia.secureemail.adapter.contact;

import com.ixderia.secureemail.R;

public enum ContactSourceType {
    exchange(R.string.contacts_tab_jws_name),
    device(R.string.contacts_tab_common_name);

    public int labelResId;

    ContactSourceType(int labelResId) {
        this.labelResId = labelResId;
    }
}
