/*
 * Password calls: change needs the Bearer token, while reset needs only the address.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.ChangePassword;
import com.ixderia.billing.rest.dto.request.Email;
import com.ixderia.billing.rest.dto.response.Token;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

import rx.Observable;

public interface PasswordService {
    /**
     * Void maps no body, so the call only tells success from failure.
     */
    @PUT("password")
    Observable<Void> change(@Header("Authorization") Token token, @Body ChangePassword password);

    @POST("password/reset")
    Observable<Void> reset(@Body Email email);
}
