package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class ExchangeActive extends JsonResponse {
    /**
     * False while the mailbox is suspended.
     */
    @SerializedName("email")
    public boolean email;
}
