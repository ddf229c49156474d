/*
 * Packages the activity's onMessageLoadFinishedRefresh as a Runnable. Nothing happens until run is
 * invoked, and then it happens on the running thread.
 */
package com.ixderia.secureemail.activity;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$6 implements Runnable {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$6(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static Runnable lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$6(sEMessageComposeHTML);
    }

    @Override
    public void run() {
        this.arg$1.onMessageLoadFinishedRefresh();
    }
}
