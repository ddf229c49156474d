/*
 * Gives access to the contacts currently selected, as a map of strings.
 */
package com.ixderia.secureemail.fragment;

import java.util.Map;

public interface ContactsPresenter {
    Map<String, String> getSelectedContactList();
}
