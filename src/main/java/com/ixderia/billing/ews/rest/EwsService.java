/*
 * Retrofit endpoint that streams a user photo; because of @Streaming, the caller must read and
 * close the unbuffered ResponseBody.
 */
package com.ixderia.billing.ews.rest;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

public interface EwsService {
    @Streaming
    @GET("GetUserPhoto")
    Observable<ResponseBody> getPhoto(@Query("email") String email, @Query("size") PhotoSize photoSize);
}
