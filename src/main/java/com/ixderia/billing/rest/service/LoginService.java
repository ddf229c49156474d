/*
 * Exchanges the Login credentials for a Token, whose toString gives the Bearer header that the
 * other services take.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.Login;
import com.ixderia.billing.rest.dto.response.Token;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface LoginService {
    @POST("login")
    Observable<Token> login(@Body Login login);
}
