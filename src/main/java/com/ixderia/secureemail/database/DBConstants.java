package com.ixderia.secureemail.database;

/**
 * Reaches the message states of SystemFolders as DBConstants.MessageState.
 */
public class DBConstants extends SystemFolders {
}
