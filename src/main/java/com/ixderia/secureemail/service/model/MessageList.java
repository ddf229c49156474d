/*
 * Wraps a MessageItem array in a Serializable holder so the list can be passed or stored as one
 * object.
 */
package com.ixderia.secureemail.service.model;

import com.ixderia.secureemail.model.MessageItem;

import java.io.Serializable;

public class MessageList implements Serializable {
    private static final long serialVersionUID = -7708090744242706943L;

    public MessageItem[] messageList;

    public MessageList(MessageItem[] messageList) {
        this.messageList = messageList;
    }
}
