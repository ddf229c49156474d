// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class Mailbox implements Serializable {
    private static final long serialVersionUID = 1L;

    String emailAddress;
    String name;

    public Mailbox(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Mailbox(String emailAddress, String name) {
        this.emailAddress = emailAddress;
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getName() {
        return name;
    }
}
