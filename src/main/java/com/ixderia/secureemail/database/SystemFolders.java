/*
 * Holds two shared constants: a list of folder display names and the set of message states. Only
 * MessageState names appear in the provider's queries, where DELETED.name() is compared with the
 * state column to leave deleted previews out of lists and unread counts, so renaming that constant
 * changes which rows are filtered.
 */
package com.ixderia.secureemail.database;

import java.util.ArrayList;

public class SystemFolders {
    public static final ArrayList<String> systemFolderNames;

    static {
        systemFolderNames = new ArrayList<>();
        systemFolderNames.add("Recipient Cache");
        systemFolderNames.add("Conversation Action Settings");
        systemFolderNames.add("Temp");
        systemFolderNames.add("News Feed");
        systemFolderNames.add("Quick Step Settings");
        systemFolderNames.add("RSS Feeds");
        systemFolderNames.add("Suggested Contacts");
        systemFolderNames.add("Sync Issues");
        systemFolderNames.add("Conflicts");
        systemFolderNames.add("Local Failures");
        systemFolderNames.add("Server Failures");
        systemFolderNames.add("GAL Contacts");
        systemFolderNames.add("Working Set");
    }

    public enum MessageState {
        DELETED,
        UPDATED,
        NEW,
        SYNCED,
        SAVED,
        PRESYNCED,
        LOCAL,
        LOCAL_UPDATE,
        PROCESSING,
        CACHED
    }
}
