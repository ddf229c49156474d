/*
 * Pairs an app name with an email. Unlike the request bodies above, it does not extend
 * JsonRequest.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class Ticket {
    @SerializedName("appName")
    public String appName;

    @SerializedName("email")
    public String email;

    public Ticket(String appName, String email) {
        this.appName = appName;
        this.email = email;
    }
}
