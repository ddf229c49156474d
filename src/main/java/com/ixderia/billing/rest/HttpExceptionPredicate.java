/*
 * Keeps only HttpException errors in ErrorParser.parseApiError. Any other error, or a null that
 * Optional.ofNullable already drops, ends with code 400 and an empty ApiError.
 */
package com.ixderia.billing.rest;

import java8.util.function.Predicate;

import retrofit2.adapter.rxjava.HttpException;

final class HttpExceptionPredicate implements Predicate<Throwable> {

    private static final HttpExceptionPredicate INSTANCE = new HttpExceptionPredicate();

    private HttpExceptionPredicate() {
    }

    public static Predicate<Throwable> getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Throwable error) {
        return error instanceof HttpException;
    }
}
