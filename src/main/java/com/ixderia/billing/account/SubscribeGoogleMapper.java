/*
 * Holds the Google purchase details for one subscribeGoogle call. Once the login Token arrives
 * through flatMap, it forwards those details with the token to AccountClient.sendGoogleSubscribe.
 * The fields are fixed at construction, so each subscribeGoogle call gets its own mapper.
 */
package com.ixderia.billing.account;

import com.ixderia.billing.rest.dto.response.Token;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

final class SubscribeGoogleMapper implements Func1<Token, Observable<Response<ResponseBody>>> {
    private final AccountClient owner;
    private final String purchaseToken;
    private final String subscriptionId;
    private final String googleId;
    private final String packageName;

    private SubscribeGoogleMapper(AccountClient owner, String purchaseToken, String subscriptionId, String googleId, String packageName) {
        this.owner = owner;
        this.purchaseToken = purchaseToken;
        this.subscriptionId = subscriptionId;
        this.googleId = googleId;
        this.packageName = packageName;
    }

    /**
     * The order is purchaseToken, subscriptionId, googleId, packageName, matching
     * sendGoogleSubscribe; because all are Strings, a swap would compile and send the wrong
     * values.
     */
    public static Func1<Token, Observable<Response<ResponseBody>>> of(final AccountClient owner, String purchaseToken, String subscriptionId, String googleId, String packageName) {
        return new SubscribeGoogleMapper(owner, purchaseToken, subscriptionId, googleId, packageName);
    }

    @Override
    public Observable<Response<ResponseBody>> call(Token token) {
        return owner.sendGoogleSubscribe(purchaseToken, subscriptionId, googleId, packageName, token);
    }
}
