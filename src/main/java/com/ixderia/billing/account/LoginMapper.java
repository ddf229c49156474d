/*
 * Turns the base URL emitted by TokenCallable into a login request via AccountClient.requestLogin;
 * this is the second step of fetchToken's chain and yields the Token.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.Token;

import rx.Observable;
import rx.functions.Func1;

final class LoginMapper implements Func1<String, Observable<Token>> {
    private final AccountClient owner;

    private LoginMapper(AccountClient owner) {
        this.owner = owner;
    }

    public static Func1<String, Observable<Token>> of(final AccountClient owner) {
        return new LoginMapper(owner);
    }

    @Override
    public Observable<Token> call(String baseUrl) {
        return owner.requestLogin(baseUrl);
    }
}
