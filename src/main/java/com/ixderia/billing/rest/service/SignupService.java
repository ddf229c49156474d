/*
 * Calls made before an account exists, so none of them sends an Authorization header. RestClient
 * builds this service on the endpoint's host.
 */
package com.ixderia.billing.rest.service;

import com.ixderia.billing.rest.dto.request.Login;
import com.ixderia.billing.rest.dto.request.SignupUser;
import com.ixderia.billing.rest.dto.response.Domain;
import com.ixderia.billing.rest.dto.response.Status;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface SignupService {
    @GET("domains")
    Observable<List<Domain>> domains();

    /**
     * Both signup calls answer with a Status. checkStatus sends the Login credentials.
     */
    @POST("signup")
    Observable<Status> createAccept(@Body SignupUser user);

    @POST("signup/status")
    Observable<Status> checkStatus(@Body Login login);
}
