package com.ixderia.secureemail.service;

import java.util.LinkedList;

import java8.util.stream.StreamSupport;

import rx.Subscription;

/**
 * Service that keeps track of registered RX subscriptions.
 */
public class RXService extends BaseService {

    /**
     * Nothing in this class removes entries, so unsubscribed subscriptions stay listed.
     */
    private LinkedList<Subscription> mSubscriptions = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected void register(Subscription subscription){
        mSubscriptions.add(subscription);
    }
    
    @Override
    public void onKill() {
        super.onKill();
        if(shouldStopThreads()) {
            // unsubscribe every subscription that is still active
            StreamSupport.stream(mSubscriptions).filter(sub -> !sub.isUnsubscribed()).forEach(Subscription::unsubscribe);
        }
    }

    @Override
    public void onDestroy() {
        // onKill also runs on destroy, so subscriptions are released even without an explicit
        // kill.
        onKill();
        super.onDestroy();
    }

    /**
     * Method to be overriden to change the behaviour.
     *
     * @return True if all running rx subscriptions should be stopped when the service is killed. False otherwise.
     */
    public boolean shouldStopThreads(){
        return true;
    }

}
