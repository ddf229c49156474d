package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class ExchangeStatus extends JsonResponse {
    @SerializedName("upn")
    public String upn;

    /**
     * Null when the service knows no mailbox for the upn.
     */
    @SerializedName("active")
    public ExchangeActive active;

    @SerializedName("message")
    public String message;
}
