/*
 * Body of PasswordService.reset: a JSON object with one email field.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class Email extends JsonRequest {
    @SerializedName("email")
    public String email;

    public Email(String email) {
        this.email = email;
    }
}
