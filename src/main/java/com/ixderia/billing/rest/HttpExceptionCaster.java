/*
 * Casts a Throwable to HttpException in ErrorParser's Optional chain. It runs only after
 * HttpExceptionPredicate has kept HttpException alone, so the cast cannot fail there.
 */
package com.ixderia.billing.rest;

import java8.util.function.Function;

import retrofit2.adapter.rxjava.HttpException;

final class HttpExceptionCaster implements Function<Throwable, HttpException> {

    private static final HttpExceptionCaster INSTANCE = new HttpExceptionCaster();

    private HttpExceptionCaster() {
    }

    public static Function<Throwable, HttpException> getInstance() {
        return INSTANCE;
    }

    @Override
    public HttpException apply(Throwable error) {
        return (HttpException) error;
    }
}
