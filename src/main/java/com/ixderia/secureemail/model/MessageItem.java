/*
 * Pairs a message id with the id of its folder so that the pair can be serialized and compared.
 * The two buildArray factories turn either one folder's id list or a message-to-folder map into an
 * array of pairs. equals and hashCode both count a null id and an empty id as the same value, so
 * they stay consistent for use in hash-based collections.
 */
package com.ixderia.secureemail.model;

import com.ixderia.secureemail.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class MessageItem implements Serializable {

    private static final long serialVersionUID = -1715993358609492199L;

    private String messageId;
    private String folderId;

    public MessageItem(String messageId, String folderId) {
        this.messageId = messageId;
        this.folderId = folderId;
    }

    public MessageItem() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Gives every id the same folder and keeps the input order. A null messageIds array throws a
     * NullPointerException in the loop.
     */
    public static MessageItem[] buildArray(String[] messageIds, String folderId) {
        ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
        for (String mId : messageIds) {
            messageItems.add(new MessageItem(mId, folderId));
        }
        return messageItems.toArray(new MessageItem[0]);
    }

    /**
     * Each key becomes a message id and its value the folder id. Keys are unique, so no two items
     * share a message id, and the array follows the map's iteration order.
     */
    public static MessageItem[] buildArray(Map<String, String> messageFolderIds) {
        ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
        for (Map.Entry<String, String> messageFolderId : messageFolderIds.entrySet()) {
            messageItems.add(new MessageItem(messageFolderId.getKey(), messageFolderId.getValue()));
        }
        return messageItems.toArray(new MessageItem[0]);
    }

    /**
     * Folder ids and message ids must both match. For example, ("m1", null) equals ("m1", ""), but
     * ("m1", null) does not equal ("m1", "f2").
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) o;
            // null and empty ids are treated as equal
            boolean foldersEquals;
            if (!StringUtils.isNullOrEmpty(messageItem.folderId) && !StringUtils.isNullOrEmpty(folderId)) {
                foldersEquals = messageItem.folderId.equals(folderId);
            } else {
                foldersEquals = StringUtils.isNullOrEmpty(messageItem.folderId) == StringUtils.isNullOrEmpty(folderId);
            }
            if (!StringUtils.isNullOrEmpty(messageItem.messageId) && !StringUtils.isNullOrEmpty(messageId)) {
                result = foldersEquals && messageItem.messageId.equals(messageId);
            } else {
                result = foldersEquals && StringUtils.isNullOrEmpty(messageItem.messageId) == StringUtils.isNullOrEmpty(messageId);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sums the message id hash and 31 times the folder id hash, skipping null or empty ids. A pair
     * with both ids empty hashes to 0, the same as one with both null, which keeps it consistent
     * with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;

        if (!StringUtils.isNullOrEmpty(messageId)) {
            result += messageId.hashCode();
        }
        if (!StringUtils.isNullOrEmpty(folderId)) {
            result += prime * folderId.hashCode();
        }
        return result;
    }
}
