/*
 * Body of SignupService.createAccept. The address is sent in two parts, emailUser and emailDomain,
 * and the fields are set directly because there is no constructor.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class SignupUser extends JsonRequest {
    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("emailClient")
    public String emailClient;

    @SerializedName("emailUser")
    public String emailUser;

    @SerializedName("emailDomain")
    public String emailDomain;

    @SerializedName("password")
    public String password;
}
