/*
 * Callback for a passphrase prompt: the entered passphrase with its request code, or a refusal.
 */
package com.ixderia.secureemail.fragment.dialog.listener;

public interface PassphraseRequestListener {
    void onPositiveClick(String passphrase, int requestCode);
    void onNegativeClick();
}
