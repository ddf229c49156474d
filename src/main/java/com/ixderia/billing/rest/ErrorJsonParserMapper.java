/*
 * Stateless singleton that adapts ErrorParser.parseApiErrorJson to a Function for parseApiError's
 * Optional chain. A null parse result empties that Optional, so the caller falls back to a blank
 * ApiError.
 */
package com.ixderia.billing.rest;

import com.ixderia.billing.rest.dto.response.ApiError;

import java8.util.function.Function;

final class ErrorJsonParserMapper implements Function<String, ApiError> {

    private static final ErrorJsonParserMapper INSTANCE = new ErrorJsonParserMapper();

    private ErrorJsonParserMapper() {
    }

    public static Function<String, ApiError> getInstance() {
        return INSTANCE;
    }

    @Override
    public ApiError apply(String json) {
        return ErrorParser.parseApiErrorJson(json);
    }
}
