/*
 * Waits on the signup progress screen for a newly created account to become active. Each resume
 * restarts an RxJava poll that asks AccountClient for the subscription status, using the
 * credentials stored in SignupPreferences. Offline ticks are skipped, and the poll gives up once
 * MAX_ACCOUNT_CREATION_TIME has passed since the recorded start. Each outcome is written to
 * SignupPreferences as a signup state, and SignUpActivityNew.handleState is then posted to the
 * main thread. An Active status waits a further DELAY_LOGIN seconds before FINISH is set.
 */
package com.ixderia.secureemail.fragment.signup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.SignupPreferences;
import com.ixderia.secureemail.activity.SignUpActivityNew;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProcessingFragment extends Fragment {

    /**
     * Observable.interval first emits after one full period, so the first status check comes 20 s
     * after resume, then one every 20 s.
     */
    private static final long INTERVAL_CHECK_ACCOUNT_STATUS = 20;   // seconds
    /**
     * This is 600 000 ms, or 10 minutes, measured from SignupPreferences.getStartCreationTime
     * rather than from when the poll starts.
     */
    private static final long MAX_ACCOUNT_CREATION_TIME = 600 * 1000;   // milliseconds
    private static final long DELAY_LOGIN = 10;       // seconds

    private TextView mStatusMessage;
    /**
     * A main-looper handler, so updateProgressMessage and handleState can touch the UI from the
     * filters, which run on the interval's timer thread.
     */
    private Handler mHandler;
    private Subscription mResponseSubscription;
    private Subscription mDelayLoginSubscription;

    public ProcessingFragment(){
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatusMessage = (TextView) view.findViewById(R.id.sign_up_progress_message);
    }

    private void handleState(){
        // handle state on the ui thread, since this may be called from the status-check interval
        mHandler.post(() -> {

            FragmentActivity activity = getActivity();

            // The state is forwarded only to a SignUpActivityNew that is not paused. Otherwise the
            // post is dropped, and the state stays only in SignupPreferences.
            if(activity != null && activity instanceof  SignUpActivityNew) {

                SignUpActivityNew parentActivity = (SignUpActivityNew)activity;
                if(!parentActivity.isPaused()){
                    ((SignUpActivityNew) getActivity()).handleState();
                }
            }
        });
    }

    private void beginCheckAccountStatus(){

        SignupPreferences signupPreferences = SignupPreferences.getInstance();
        AccountClient accountClient = new AccountClient(signupPreferences.getEmailUser() + "@" + signupPreferences.getEmailDomain(), signupPreferences.getPassword());

        // A request error is turned into an empty result, so a failed status call just waits for
        // the next tick instead of ending the poll.
        mResponseSubscription = Observable.interval(INTERVAL_CHECK_ACCOUNT_STATUS, TimeUnit.SECONDS)
                .filter(n -> isNetworkAvailable())
                .filter(n -> validateMaxCreationTime())
                .flatMap(n -> accountClient.getAccountStatus().onErrorResumeNext(Observable.empty()))
                .subscribeOn(Schedulers.io()) // work on io thread
                .observeOn(AndroidSchedulers.mainThread()) // update the ui on the ui thread
                .subscribe(
                        s -> checkAccountStatus(s.getStatus()),
                        e -> AppLogger.logError((Exception)e));
    }

    private Boolean validateMaxCreationTime(){

        Boolean result = true;

        // Example: with a start of 1 000 000 ms the limit is 1 600 000, so a tick at 1 610 000
        // stops the poll and records ERROR.
        if(SignupPreferences.getInstance().getStartCreationTime() + MAX_ACCOUNT_CREATION_TIME < System.currentTimeMillis()){

            mResponseSubscription.unsubscribe();
            SignupPreferences.getInstance().setSignupState(SignupPreferences.SignupState.ERROR);
            handleState();

            result = false;
        }

        return result;
    }

    private void checkAccountStatus(BillingTypes.SubscriptionState state){

        // On Active, polling stops and FINISH is set only after the DELAY_LOGIN timer fires, 10 s
        // later.
        if(BillingTypes.SubscriptionState.Active == state){

            mResponseSubscription.unsubscribe();
            mDelayLoginSubscription = Observable.timer(DELAY_LOGIN, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            n ->{
                                SignupPreferences.getInstance().setSignupState(SignupPreferences.SignupState.FINISH);
                                handleState();},
                            e -> AppLogger.logError((Exception) e));
        }else if (BillingTypes.SubscriptionState.Fail == state || state == null){

            mResponseSubscription.unsubscribe();
            SignupPreferences.getInstance().setSignupState(
                    BillingTypes.SubscriptionState.Fail == state ? SignupPreferences.SignupState.ERROR : SignupPreferences.SignupState.FINISH);

            handleState();
        }
    }

    private Boolean isNetworkAvailable(){
        boolean isOnline = NetworkUtils.isOnline();
        // Runs on every tick, so the text switches between the progress and no-internet messages
        // as connectivity changes.
        updateProgressMessage(isOnline);
        return isOnline;
    }

    @Override
    public void onResume() {
        super.onResume();
        Preferences.getPreferences(getActivity()).setLaunched();
        // A new poll replaces the previous one on every resume; subscriptions are otherwise released in onDestroy.
        if(mResponseSubscription != null){
            mResponseSubscription.unsubscribe();
        }
        beginCheckAccountStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delay timer is cancelled only here, not in onPause, so FINISH can still be recorded
        // while the activity is paused.
        if(mResponseSubscription != null){
            mResponseSubscription.unsubscribe();
        }
        if(mDelayLoginSubscription != null){
            mDelayLoginSubscription.unsubscribe();
        }
    }

    private void updateProgressMessage(boolean isOnline){

        mHandler.post(() -> {
                mStatusMessage
                        .setText(isOnline ? R.string.sign_up_progress_message : R.string.sign_up_error_no_internet_connection);

        });
    }

}
