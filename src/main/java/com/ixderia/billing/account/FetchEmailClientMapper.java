/*
 * Bridges the Token from AccountClient's login step to fetchEmailClient, letting
 * getEmailClientStatus chain the two requests with flatMap. The private constructor forces
 * creation through of, which returns it typed as a plain Func1.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.EmailClientStatus;
import com.ixderia.billing.rest.dto.response.Token;

import rx.Observable;
import rx.functions.Func1;

final class FetchEmailClientMapper implements Func1<Token, Observable<EmailClientStatus>> {
    private final AccountClient owner;

    private FetchEmailClientMapper(AccountClient owner) {
        this.owner = owner;
    }

    public static Func1<Token, Observable<EmailClientStatus>> of(final AccountClient owner) {
        return new FetchEmailClientMapper(owner);
    }

    @Override
    public Observable<EmailClientStatus> call(Token token) {
        return owner.fetchEmailClient(token);
    }
}
