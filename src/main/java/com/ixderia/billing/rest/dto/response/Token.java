package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class Token extends JsonResponse {
    @SerializedName("token")
    public String token;

    /**
     * Retrofit writes a header parameter with toString(), so this is the Authorization value.
     */
    @Override
    public String toString() {
        return "Bearer " + token;
    }
}
