/*
 * Packages the activity's onMessageLoadFinishedFinalize as a Runnable. The call happens only when
 * run is invoked, on whatever thread runs it.
 */
package com.ixderia.secureemail.activity;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$5 implements Runnable {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$5(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static Runnable lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$5(sEMessageComposeHTML);
    }

    @Override
    public void run() {
        this.arg$1.onMessageLoadFinishedFinalize();
    }
}
