/*
 * Holds a user principal name and a photo string as a request body; Gson writes the two fields
 * under the keys "upn" and "photo", and the setters let a caller replace either after
 * construction.
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class ExchangePhoto extends JsonRequest {
    @SerializedName("upn")
    private String upn;

    @SerializedName("photo")
    private String photo;

    public ExchangePhoto(String upn, String photo) {
        this.upn = upn;
        this.photo = photo;
    }

    public void setUpn(String upn) {
        this.upn = upn;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "PublishPhoto{" +
                "upn='" + upn + '\'' +
                ", photo='" + photo + '\'' +
                '}';
    }
}
