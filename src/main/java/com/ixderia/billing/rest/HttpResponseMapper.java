/*
 * Extracts the Retrofit Response carried by an HttpException; this step in
 * ErrorParser.parseApiError supplies both the status code and the error body.
 */
package com.ixderia.billing.rest;

import java8.util.function.Function;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

final class HttpResponseMapper implements Function<HttpException, Response> {

    private static final HttpResponseMapper INSTANCE = new HttpResponseMapper();

    private HttpResponseMapper() {
    }

    public static Function<HttpException, Response> getInstance() {
        return INSTANCE;
    }

    @Override
    public Response apply(HttpException exception) {
        return exception.response();
    }
}
