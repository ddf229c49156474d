package com.ixderia.secureemail.constant;

/**
 * LoaderManager ids: a loader is started with ordinal() and its kind read back with
 * values()[id], so constants are only appended.
 */
public enum LoaderId {
    FOLDER_LIST,
    MESSAGE_LIST,
    MESSAGE_LIST_ADD,
    CONVERSATION_LIST,
    CONTACTS_LIST,
    DEVICE_CONTACTS_LIST
}
