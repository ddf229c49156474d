/*
 * Response holding a subscription status as text, mapped to a SubscriptionState by constant name.
 */
package com.ixderia.billing.rest.dto.response;

import com.ixderia.billing.account.BillingTypes;
import com.google.gson.annotations.SerializedName;

public class Status extends JsonResponse {
    @SerializedName("status")
    public String status;

    @Override
    public String toString() {
        return status;
    }

    /**
     * A null status gives null, while text matching no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public BillingTypes.SubscriptionState getStatus() {
        return status == null ? null : BillingTypes.SubscriptionState.valueOf(status);
    }
}
