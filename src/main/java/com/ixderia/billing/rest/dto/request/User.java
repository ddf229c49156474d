/*
 * Display name and email of a user, written under displayName and email. It does not extend
 * JsonRequest.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("displayName")
    public String displayName;

    @SerializedName("email")
    public String email;

    public User(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }
}
