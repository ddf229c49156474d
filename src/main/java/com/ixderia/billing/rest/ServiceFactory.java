/*
 * Builds Retrofit service proxies for the billing REST interfaces. Each create method builds a new
 * Retrofit instance for the given base URL, with Moshi for bodies, the RxJava call adapter so
 * methods return Observables, and an OkHttp client from ProgressListener. Nothing is cached, so
 * callers such as AccountClient get a fresh instance per request.
 */
package com.ixderia.billing.rest;

import com.ixderia.billing.ProgressListener;
import com.ixderia.billing.rest.service.BillingService;
import com.ixderia.billing.rest.service.ClientEmailService;
import com.ixderia.billing.rest.service.ExchangeService;
import com.ixderia.billing.rest.service.LoginService;
import com.ixderia.billing.rest.service.PasswordService;
import com.ixderia.billing.rest.service.SignupService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ServiceFactory {

    public static SignupService createSignupService(String baseUrl) {
        return buildRetrofit(baseUrl).create(SignupService.class);
    }

    public static LoginService createLoginService(String baseUrl) {
        return buildRetrofit(baseUrl).create(LoginService.class);
    }

    public static BillingService createBillingService(String baseUrl) {
        return buildRetrofit(baseUrl).create(BillingService.class);
    }

    public static ClientEmailService createClientEmailService(String baseUrl) {
        return buildRetrofit(baseUrl).create(ClientEmailService.class);
    }

    public static PasswordService createPasswordService(String baseUrl) {
        return buildRetrofit(baseUrl).create(PasswordService.class);
    }

    public static ExchangeService createExchangeService(String baseUrl) {
        return buildRetrofit(baseUrl).create(ExchangeService.class);
    }

    private static Retrofit buildRetrofit(String baseUrl) {
        // Always passes withProgress as false to createRetrofit.
        return createRetrofit(baseUrl, false);
    }

    private static Retrofit createRetrofit(String baseUrl, boolean withProgress) {
        // Retrofit rejects a base URL that does not end in a slash. With the RxJava adapter, a
        // non-2xx reply becomes an HttpException unless the method returns Response, and
        // ErrorParser unpacks that exception.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(ProgressListener.createClient(withProgress))
                .build();
    }

}
