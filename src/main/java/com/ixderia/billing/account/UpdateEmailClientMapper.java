/*
 * Carries the new client email into fetchToken's chain and, given the login Token, calls
 * AccountClient.sendEmailClientUpdate. This email is separate from the account email the client
 * was built with, which still decides the host and the login.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.EmailClientStatus;
import com.ixderia.billing.rest.dto.response.Token;

import rx.Observable;
import rx.functions.Func1;

final class UpdateEmailClientMapper implements Func1<Token, Observable<EmailClientStatus>> {
    private final AccountClient owner;
    private final String email;

    private UpdateEmailClientMapper(AccountClient owner, String email) {
        this.owner = owner;
        this.email = email;
    }

    public static Func1<Token, Observable<EmailClientStatus>> of(final AccountClient owner, String email) {
        return new UpdateEmailClientMapper(owner, email);
    }

    @Override
    public Observable<EmailClientStatus> call(Token token) {
        return owner.sendEmailClientUpdate(email, token);
    }
}
