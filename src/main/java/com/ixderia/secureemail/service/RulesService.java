/*
 * Bound service that reads and edits the Exchange inbox rules of one account for the client bound
 * to it. onBind builds the Exchange Service from the account UUID in the intent. Each operation
 * first checks connectivity, then runs the Exchange call on an IO thread and reports back on the
 * main thread to the one registered listener. Creating, deleting and full updates reload the list
 * through getRules. Failed edits report the error and then reload as well.
 */
package com.ixderia.secureemail.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.model.rule.JwsRule;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;
import com.independentsoft.exchange.Rule;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RulesService extends BaseService implements RulesManager { // NOSONAR must be public, because android
  // System call this class to instantiate it by itself
    public static final String TAG = RulesService.class
            .getSimpleName();
    /**
     * Single listener, cleared on unbind; when it is null, results and errors are dropped.
     */
    private RulesListener mRulesListener;
    /**
     * Assigned only in onBind, so every rule operation expects a client to have bound first.
     */
    private Service mService;
    RulesBinder mBinder = new RulesBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service does its work only through binding, so the system is not asked to recreate
        // it after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.logDebug(TAG, "onBind");
        String accountUuid = intent.getStringExtra(ExtraKey.ACCOUNT_UUID
                .name());
        // Expects the intent to carry the account UUID extra and that account to exist in
        // Preferences.
        mService = Preferences
                .getPreferences(RulesService.this)
                .getAccount(accountUuid).makeExchangeService();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.logDebug(TAG, "onUnbind");
        mRulesListener = null;
        // Stops once the client unbinds; returning false means onRebind will not be called.
        stopSelf();
        return false;
    }

    @Override
    public void setRulesListener(RulesListener listener) {
        mRulesListener = listener;
    }

    @Override
    public void getRules() {
        // Errors go to sendError, not onError, because onError calls getRules again and a failing
        // load would otherwise repeat without end.
        NetworkUtils.checkInternetObservable()
                .flatMap((b) -> Observable.fromCallable(() -> getRulesImpl(mService)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::returnRulesList, this::sendError);
    }

    @Override
    public void saveRule(JwsRule jwsRule) {
        NetworkUtils.checkInternetObservable()
                .flatMap((b) -> Observable.fromCallable(() -> mService.createRule(jwsRule.buildRule())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((i) -> getRules(), this::onError);
    }

    @Override
    public void updateRules(List<JwsRule> jwsRules) {
        updateRules(jwsRules, true);
    }

    @Override
    public void updateRulesPriority(List<JwsRule> jwsRules) {
        updateRules(jwsRules, false);
    }

    /**
     * With reloadRules false, as for priority reordering, the filter drops the success item so
     * nothing reloads; errors still reach onError, which does reload.
     */
    public void updateRules(List<JwsRule> jwsRules, boolean reloadRules) {
        NetworkUtils.checkInternetObservable()
                .flatMap((b) -> Observable.fromCallable(() -> mService.updateRule(buildRules(jwsRules))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter((i) -> reloadRules)
                .subscribe((i) -> getRules(), this::onError);
    }

    @Override
    public void deleteRules(List<JwsRule> jwsRules) {
        NetworkUtils.checkInternetObservable()
                .flatMap((b) -> Observable.fromCallable(() -> mService.deleteRule(getIDs(jwsRules))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((i) -> getRules(), this::onError);
    }

    private List<String> getIDs(List<JwsRule> jwsRules) {
        return StreamSupport.stream(jwsRules)
                .map(rule -> rule.getId())
                .collect(Collectors.toList());
    }

    private List<Rule> buildRules(List<JwsRule> jwsRules) {
        return StreamSupport.stream(jwsRules)
                .map(rule -> rule.buildRule())
                .collect(Collectors.toList());
    }

    // rules are sorted by priority before conversion
    private List<JwsRule> getRulesImpl(Service service) throws ServiceException {
        // Sorted by ascending priority before conversion, e.g. priorities 3, 1, 2 come out as 1,
        // 2, 3.
        return StreamSupport.stream(service
                .getRules().getRules())
                .sorted((r1, r2) -> r1.getPriority() - r2.getPriority())
                .map(JwsRule::readRule)
                .collect(Collectors.toList());
    }

    final void returnRulesList(List<JwsRule> rules) {
        if (mRulesListener != null) {
            mRulesListener.onRulesListUpdated(rules);
        }
    }

    /**
     * Reloading after a failed edit shows the listener the server's real rules instead of the edit
     * that was not saved.
     */
    final void onError(Throwable error) {
        sendError(error);
        getRules();
    }

    /**
     * ServiceException text comes from getErrorMessage; any other error passes its own message,
     * which may be null.
     */
    final void sendError(Throwable error) {
        String errorMessage = error.getMessage();
        if (error instanceof ServiceException) {
            errorMessage = getErrorMessage((ServiceException) error);
        }
        if (mRulesListener != null) {
            mRulesListener.onError(errorMessage);
        }
    }

    /**
     * Gives bound clients the service itself as their RulesManager.
     */
    public class RulesBinder extends Binder {
        public RulesManager getRulesManager() {
            return RulesService.this;
        }
    }

}
