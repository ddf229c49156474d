/*
 * One entry of SignupService.domains. Its toString gives the bare name.
 */
package com.ixderia.billing.rest.dto.response;

import com.google.gson.annotations.SerializedName;

public class Domain extends JsonResponse {
    @SerializedName("name")
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
