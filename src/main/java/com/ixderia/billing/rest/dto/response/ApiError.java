/*
 * Error body read from a refused request: the service's message and its code.
 */
package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class ApiError {
    @SerializedName("message")
    public String message;

    @SerializedName("responseCode")
    public int responseCode;

    /**
     * False for both a missing and an empty message.
     */
    public boolean hasErrorMessage() {
        return message != null && message.length() > 0;
    }
}
