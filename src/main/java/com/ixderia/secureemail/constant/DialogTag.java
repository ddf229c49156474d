package com.ixderia.secureemail.constant;

/**
 * Fragment tags of dialogs, used through name().
 */
public enum DialogTag {
    SEND_READ_RECEIPT,
    PROGRESS_DIALOG
}
