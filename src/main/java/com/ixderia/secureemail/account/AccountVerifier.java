/*
 * Starts background credential checks, at most one pending per account. checkAccount proceeds only
 * when adding to the shared set succeeds, and AccountVerificationSubscriber removes the account
 * when a result arrives. verifyCredentials fetches the exchange status on io threads and maps it
 * to a Boolean. Upstream errors are turned into a Boolean as well.
 */
package com.ixderia.secureemail.account;

import com.ixderia.billing.client.ExchangeStatusClient;
import com.ixderia.secureemail.oldcode.Account;
import com.taldador.client.AppCredentials;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.schedulers.Schedulers;

public class AccountVerifier {

    /**
     * Shared with AccountVerificationSubscriber; the Boolean returned by add is what blocks a
     * second check.
     */
    static volatile Set<Account> pendingAccounts = Collections.synchronizedSet(new HashSet<Account>());

    public static void checkAccount(Account account) {
        if (account != null && pendingAccounts.add(account)) {
            startVerification(account);
        }
    }

    public static Observable<Boolean> verifyCredentials(Account account) {
        ExchangeStatusClient statusClient = new ExchangeStatusClient(AppCredentials.getInstance(), account.getUsername(),
                account.getPassword());
        return statusClient.fetchStatus().observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .map(ExchangeStatusMapper.getInstance())
                .onErrorReturn(VerificationErrorMapper.getInstance());
    }

    private static void startVerification(Account account) {
        // checkAccount has already added the account, so on that path this add changes nothing.
        pendingAccounts.add(account);
        verifyCredentials(account).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(AccountVerificationSubscriber.create(account), VerificationErrorLogger.getInstance());
    }
}
