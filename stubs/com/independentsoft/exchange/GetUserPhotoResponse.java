// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class GetUserPhotoResponse {
    final byte[] pictureData;

    GetUserPhotoResponse(byte[] pictureData) {
        this.pictureData = pictureData;
    }

    public byte[] getPictureData() {
        return pictureData;
    }
}
