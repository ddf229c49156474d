/*
 * Turns a failed request's Throwable into an ApiError. It pulls the Retrofit Response out of an
 * HttpException, reads its error body as UTF-8 and parses that with Gson. Each step is a singleton
 * mapper in a java8.util Optional chain, and an empty result at any step falls back to a default.
 */
package com.ixderia.billing.rest;

import com.ixderia.billing.rest.dto.response.ApiError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import java8.util.Optional;

import retrofit2.Response;

public class ErrorParser {

    public static String getErrorMessage(Throwable error, String defaultMessage) {
        ApiError apiError = parseApiError(error);
        return apiError.hasErrorMessage() ? apiError.message : defaultMessage;
    }

    public static ApiError parseApiError(Throwable error) {
        Optional<Response> optional = Optional.ofNullable(error)
                .filter(HttpExceptionPredicate.getInstance())
                .map(HttpExceptionCaster.getInstance())
                .map(HttpResponseMapper.getInstance());

        // A null error or one that is not an HttpException, such as a network IOException, gets
        // code 400.
        int code = optional.map(ResponseCodeMapper.getInstance()).orElse(HttpURLConnection.HTTP_BAD_REQUEST);

        // An unreadable or unparsable body leaves a new ApiError, which still receives the
        // response code below.
        ApiError apiError = optional.map(ResponseErrorBodyMapper.getInstance())
                .map(ErrorJsonParserMapper.getInstance())
                .orElse(new ApiError());

        apiError.responseCode = code;
        return apiError;
    }

    static String readErrorBody(Response response) {
        String result = null;
        try {
            byte[] responseError = response.errorBody().bytes();
            result = new String(responseError, "UTF-8");
        } catch (IOException ignored) {
        }
        return result;
    }

    static ApiError parseApiErrorJson(String json) {
        try {
            return new Gson().fromJson(json, ApiError.class);
        } catch (JsonParseException ignored) {
            return null;
        }
    }
}
