/*
 * Credentials sent as the body of both LoginService.login and SignupService.checkStatus, under the
 * keys email and password.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class Login extends JsonRequest {
    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;

    public Login(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
