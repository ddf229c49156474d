/*
 * Callback for the outcomes of an alert dialog: positive, negative, neutral or cancelled.
 */
package com.ixderia.secureemail.fragment.dialog.listener;

public interface AlertDialogClickListener {
    void onPositiveClick();
    void onNegativeClick();
    void onNeutralClick();
    void onCancel();
}
