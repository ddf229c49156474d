/*
 * Body of PasswordService.change, written as a one-field JSON object.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class ChangePassword extends JsonRequest {
    @SerializedName("password")
    public String password;

    public ChangePassword(String password) {
        this.password = password;
    }
}
