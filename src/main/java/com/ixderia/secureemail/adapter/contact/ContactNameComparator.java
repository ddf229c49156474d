/*
 * Orders contacts alphabetically by display name or nickname, ignoring case. Lower-casing with a
 * fixed English locale keeps the order the same whatever the device locale; for example "Bob"
 * sorts after "alice".
 */
package com.ixderia.secureemail.adapter.contact;

import com.ixderia.secureemail.model.JwsContactInfo;

import java.util.Comparator;
import java.util.Locale;

final class ContactNameComparator implements Comparator {
    private static final ContactNameComparator instance = new ContactNameComparator();

    private ContactNameComparator() {
    }

    public static Comparator getInstance() {
        return instance;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return ((JwsContactInfo) lhs).getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH)
                .compareTo(((JwsContactInfo) rhs).getDisplayNameOrNickname().toLowerCase(Locale.ENGLISH));
    }
}
