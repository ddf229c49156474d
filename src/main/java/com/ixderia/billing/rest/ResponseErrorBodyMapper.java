/*
 * Delegates to ErrorParser.readErrorBody for the error body text; if a swallowed read error makes
 * that null, parseApiError falls back to an empty ApiError.
 */
package com.ixderia.billing.rest;

import java8.util.function.Function;

import retrofit2.Response;

final class ResponseErrorBodyMapper implements Function<Response, String> {

    private static final ResponseErrorBodyMapper INSTANCE = new ResponseErrorBodyMapper();

    private ResponseErrorBodyMapper() {
    }

    public static Function<Response, String> getInstance() {
        return INSTANCE;
    }

    @Override
    public String apply(Response response) {
        return ErrorParser.readErrorBody(response);
    }
}
