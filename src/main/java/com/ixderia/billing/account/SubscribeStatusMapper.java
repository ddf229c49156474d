/*
 * Feeds the Token from AccountClient's login step into fetchSubscribeStatus, so getSubscribeInfo
 * becomes one chain: login, then the billing status request. Instances are created only through
 * of.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.SubscribeInfo;
import com.ixderia.billing.rest.dto.response.Token;

import rx.Observable;
import rx.functions.Func1;

final class SubscribeStatusMapper implements Func1<Token, Observable<SubscribeInfo>> {
    private final AccountClient owner;

    private SubscribeStatusMapper(AccountClient owner) {
        this.owner = owner;
    }

    public static Func1<Token, Observable<SubscribeInfo>> of(final AccountClient owner) {
        return new SubscribeStatusMapper(owner);
    }

    @Override
    public Observable<SubscribeInfo> call(Token token) {
        return owner.fetchSubscribeStatus(token);
    }
}
