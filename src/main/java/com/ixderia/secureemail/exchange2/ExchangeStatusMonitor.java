/*
 * Polls a status service once a day and copies each account's suspended state into the stored
 * accounts. start() builds an RxJava chain: an interval that fires at once and then every 24
 * hours, a connectivity filter, a flatMap into fetchStatus, subscription on the io scheduler, and
 * applyStatus for each ExchangeStatus emitted. fetchStatus sends one request covering every
 * account email and turns a failure into an empty stream. The running flag is false between
 * start() and stop(). stop() sets it true and cancels, and a status that still arrives after that
 * cancels again instead of being applied.
 */
package com.ixderia.secureemail.exchange2;

import com.ixderia.billing.client.ExchangeStatusClient;
import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.taldador.client.AppCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

@SuppressWarnings("unchecked")
public class ExchangeStatusMonitor implements StatusMonitor {
    private Subscription subscription;
    /**
     * Volatile because start() and stop() write it while applyStatus reads it on an Rx thread. It
     * is true before start() and after stop(), and false while polling.
     */
    private volatile boolean running = true;

    @Override
    public void start() {
        running = false;
        // Cancels any earlier chain, so calling start() twice leaves a single poller.
        cancelSubscription();
        subscription = Observable.interval(0, 24, TimeUnit.HOURS)
                // Filter by Internet connectivity
                .filter(ConnectivityFilter.getInstance())
                // Do external request
                .flatMap(StatusFetchFunction.create(this))
                .subscribeOn(Schedulers.io())
                // Apply status
                .subscribe(StatusApplyAction.create(this), ErrorIgnoreAction.getInstance());
    }

    Observable<ExchangeStatus> fetchStatus(Long tick) {
        // A failed request becomes an empty Observable, so the interval keeps ticking and the next
        // tick tries again.
        return requestStatus().onErrorResumeNext(EmptyErrorFunction.getInstance());
    }

    @Override
    public void stop() {
        running = true;
        cancelSubscription();
    }

    private Observable<ExchangeStatus> requestStatus() {
        final List<String> upns = new ArrayList<>();

        String username = "";
        String password = "";

        final Preferences preferences = Preferences.getPreferences(
                SecureEmailApplication.getInstance());

        // The first account with a non-empty email supplies the credentials for the whole request.
        // For example, accounts a@x and b@y log in as a@x and ask for [a@x, b@y].
        for (final Account account : preferences.getAccounts()) {
            if (username.length() == 0) {
                username = account.getEmail();
                password = account.getPassword();
            }
            upns.add(account.getEmail());
        }

        final ExchangeStatusClient client = new ExchangeStatusClient(AppCredentials.getInstance(), username,
                password);

        return client.requestStatus(upns);
    }

    final void applyStatus(final ExchangeStatus status) {
        // True only after stop(), so a late status cancels the subscription and is not written to
        // any account.
        if (running) {
            cancelSubscription();
        } else if (status != null) {
            for (final Account account : Preferences.getPreferences(
                    SecureEmailApplication.getInstance()).getAccounts()) {
                // Exact, case-sensitive match against status.upn; only that account is updated.
                if (account.getEmail().equals(status.upn)) {
                    // suspended is the negation of status.active.email, so email true gives false.
                    // A null active gives false, which means not suspended.
                    final boolean suspended = (Boolean) Optional.ofNullable(status).map(ActiveStatusFunction.getInstance())
                            .map(SuspendedFunction.getInstance())
                            .orElse(false);

                    // Writes only on a change, leaving accounts that already match untouched.
                    if (suspended != account.isSuspended()) {
                        account.setSuspended(suspended);
                    }
                }
            }
        }
    }

    private void cancelSubscription() {
        // subscription is null before the first start(). The isUnsubscribed check skips a chain
        // that has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
