/*
 * Retrofit calls for the subscription: reading its state, and registering or cancelling the google
 * subscription.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.CreateSubscribe;
import com.ixderia.billing.rest.dto.response.SubscribeInfo;
import com.ixderia.billing.rest.dto.response.Token;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface BillingService {
    /**
     * The Token argument becomes the Authorization header through its toString, giving a Bearer
     * value.
     */
    @GET("subscription")
    Observable<SubscribeInfo> getSubscribeStatus(@Header("Authorization") Token token);

    /**
     * Response<ResponseBody> hands back the raw reply together with its status code, so a non-2xx
     * status arrives as a value rather than as an error.
     */
    @POST("subscription/google")
    Observable<Response<ResponseBody>> setGoogleSubscribe(@Header("Authorization") Token token, @Body CreateSubscribe subscribe);

    @DELETE("subscription/google")
    Observable<Response<ResponseBody>> cancelGoogleSubscribe(@Header("Authorization") Token token);
}
