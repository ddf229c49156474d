/*
 * Reads the HTTP status code from a Response so parseApiError can copy it into
 * ApiError.responseCode; for example, a 500 reply sets responseCode to 500.
 */
package com.ixderia.billing.rest;

import java8.util.function.Function;

import retrofit2.Response;

final class ResponseCodeMapper implements Function<Response, Integer> {

    private static final ResponseCodeMapper INSTANCE = new ResponseCodeMapper();

    private ResponseCodeMapper() {
    }

    public static Function<Response, Integer> getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer apply(Response response) {
        return response.code();
    }

}
