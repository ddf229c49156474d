/*
 * Captures the new password at creation and, once the login Token arrives through flatMap, hands
 * both to AccountClient.sendPasswordChange. Each changePassword call builds its own mapper, so the
 * password is tied to that one pipeline.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.Token;

import rx.Observable;
import rx.functions.Func1;

final class ChangePasswordMapper implements Func1<Token, Observable<Void>> {
    private final AccountClient owner;
    private final String newPassword;

    private ChangePasswordMapper(AccountClient owner, String newPassword) {
        this.owner = owner;
        this.newPassword = newPassword;
    }

    public static Func1<Token, Observable<Void>> of(final AccountClient owner, String newPassword) {
        return new ChangePasswordMapper(owner, newPassword);
    }

    @Override
    public Observable<Void> call(Token token) {
        return owner.sendPasswordChange(newPassword, token);
    }
}
