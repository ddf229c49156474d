/*
 * Response pairing an end date string with a status ordinal that getStatus maps to a
 * GoogleSubscriptionState.
 */
package com.ixderia.billing.rest.dto.response;

import com.ixderia.billing.account.BillingTypes;
import com.google.gson.annotations.SerializedName;

public class SubscribeInfo extends JsonResponse {
    @SerializedName("endDate")
    public String endDate;

    @SerializedName("status")
    public int status;

    public BillingTypes.GoogleSubscriptionState getStatus() {
        return BillingTypes.GoogleSubscriptionState.values()[status];
    }

    @Override
    public String toString() {
        // Goes through getStatus, so a status outside the enum's ordinals makes toString throw as
        // well.
        return "[ " + getStatus().name() + " : " + endDate + " ]";
    }
}
