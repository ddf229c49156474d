/*
 * Response naming an email client with a numeric status that getStatus maps to a VerificationState
 * by ordinal.
 */
package com.ixderia.billing.rest.dto.response;

import com.ixderia.billing.account.BillingTypes;
import com.google.gson.annotations.SerializedName;

public class EmailClientStatus extends JsonResponse {
    @SerializedName("emailClient")
    public String emailClient;

    @SerializedName("status")
    public int status;

    /**
     * Status 0 gives the first constant, and a number outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public BillingTypes.VerificationState getStatus() {
        return BillingTypes.VerificationState.values()[status];
    }

    @Override
    public String toString() {
        return emailClient + " " + status;
    }
}
