/*
 * Adapts AccountClient.requestCancelGoogleSubscribe into an RxJava Func1, so cancelGoogleSubscribe
 * can flatMap the login Token into the cancel request. It holds only the owning client, and of is
 * the only way to build one.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.Token;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

final class CancelSubscribeMapper implements Func1<Token, Observable<Response<ResponseBody>>> {
    private final AccountClient owner;

    private CancelSubscribeMapper(AccountClient owner) {
        this.owner = owner;
    }

    public static Func1<Token, Observable<Response<ResponseBody>>> of(final AccountClient owner) {
        return new CancelSubscribeMapper(owner);
    }

    @Override
    public Observable<Response<ResponseBody>> call(Token token) {
        return owner.requestCancelGoogleSubscribe(token);
    }
}
