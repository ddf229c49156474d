/*
 * Body of BillingService.setGoogleSubscribe. There is no constructor, so callers set each of the
 * four fields directly.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class CreateSubscribe extends JsonRequest {
    @SerializedName("purchaseToken")
    public String purchaseToken;

    @SerializedName("subscriptionId")
    public String subscriptionId;

    @SerializedName("packageName")
    public String packageName;

    @SerializedName("googleId")
    public String googleId;
}
