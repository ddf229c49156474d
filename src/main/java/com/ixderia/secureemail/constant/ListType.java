/*
 * Names the kinds of lists the app shows, from folders and messages to contacts and categories.
 */
package com.ixderia.secureemail.constant;

/**
 * Indicates type of list.
 */
public enum ListType {
    FOLDER_LIST,
    MESSAGE_LIST,
    MESSAGE_DETAILS,
    ATTACHMENT_INFO,
    CONTACTS_LIST,
    NEW_MESSAGES,
    JWS_CONTACT_LIST,
    JWS_CATEGORIES,
    CONVERSATION_LIST,
	MESSAGE_LIST_ADD,
    DEVICE_CONTACTS_LIST
}
