/*
 * Reads and sets the account's email client at email-client, sending the Bearer token in the
 * Authorization header. Both calls answer with an EmailClientStatus.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.EmailClient;
import com.ixderia.billing.rest.dto.response.EmailClientStatus;
import com.ixderia.billing.rest.dto.response.Token;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;

import rx.Observable;

public interface ClientEmailService {
    @GET("email-client")
    Observable<EmailClientStatus> fetch(@Header("Authorization") Token token);

    /**
     * PUT sends the EmailClient body as JSON.
     */
    @PUT("email-client")
    Observable<EmailClientStatus> update(@Header("Authorization") Token token, @Body EmailClient emailClient);
}
