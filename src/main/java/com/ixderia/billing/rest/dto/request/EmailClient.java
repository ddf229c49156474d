/*
 * Body of ClientEmailService.update, carrying a single emailClient value in a JSON object.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class EmailClient extends JsonRequest {
    @SerializedName("emailClient")
    public String emailClient;

    public EmailClient(String emailClient) {
        this.emailClient = emailClient;
    }
}
