/*
 * Retrofit calls for the mailbox endpoints under exchange. ExchangeStatusClient builds this
 * service on the resolved base URL and passes each call the header it has signed.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.ExchangePhoto;
import com.ixderia.billing.rest.dto.request.PublishKey;
import com.ixderia.billing.rest.dto.response.ExchangeResponse;
import com.ixderia.billing.rest.dto.response.ExchangeStatus;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Every call carries an OAuth 1.0 Authorization header signed for its method and full URL.
 */
public interface ExchangeService {
    /**
     * These paths must match the paths ExchangeStatusClient signs, because the signature covers
     * the method and the full URL.
     */
    @GET("exchange/status")
    Observable<ExchangeStatus> fetchStatus(@Header("Authorization") String authorization);

    /**
     * Sends the list of upns as the JSON body and answers with a list of statuses.
     */
    @POST("exchange/status")
    Observable<List<ExchangeStatus>> requestStatus(@Header("Authorization") String authorization, @Body List<String> upns);

    @POST("exchange/key")
    Observable<ExchangeResponse> publishKey(@Header("Authorization") String authorization, @Body PublishKey key);

    @POST("exchange/photo")
    Observable<ExchangeResponse> uploadPhoto(@Header("Authorization") String authorization, @Body ExchangePhoto photo);

    @DELETE("exchange/photo")
    Observable<ExchangeResponse> deletePhoto(@Header("Authorization") String authorization);
}
