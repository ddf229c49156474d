/*
 * Declares account-scoped message operations on folders: read state, moves, deletes, and a lookup
 * for an operation already in progress.
 */
package com.ixderia.secureemail.service;

import com.ixderia.secureemail.model.MessageItem;
import com.ixderia.secureemail.oldcode.Account;
import com.independentsoft.exchange.DeleteType;

public interface MessageControlManager {
     void markAsRead(Account account, String folderId);
     void markAsUnread(Account account, String folderId);
     void move(Account account, String sourceFolderId, String targetFolderId, String messageId);
     void deleteAll(Account account, String folderId);
     String isOngoingOperationForAccount(long accountId);
     /**
      * The varargs form accepts any number of items, including none.
      */
     void move(Account account, String folerdId, MessageItem... messageItem);
     void deleteItems(Account account, String folderId, DeleteType deleteType);
}
