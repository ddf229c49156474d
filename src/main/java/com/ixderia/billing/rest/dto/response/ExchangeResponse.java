/*
 * Reply of the mailbox calls. ExchangeStatusClient also builds one from a refused request's error
 * body.
 */
package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class ExchangeResponse extends JsonResponse {
    @SerializedName("responseCode")
    public int responseCode;

    @SerializedName("message")
    public String message;
}
