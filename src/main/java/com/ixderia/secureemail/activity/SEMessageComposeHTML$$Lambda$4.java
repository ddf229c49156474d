/*
 * Defers a call to the activity's onMessageLoadFinishedWithStatus until the Runnable runs. The
 * KeyStatus is captured when lambdaFactory$ is called, so run passes that value even if it runs
 * much later.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.pgp.keys.KeyStatus;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$4 implements Runnable {
    private final SEMessageComposeHTML arg$1;
    private final KeyStatus arg$2;

    private SEMessageComposeHTML$$Lambda$4(SEMessageComposeHTML sEMessageComposeHTML, KeyStatus keyStatus) {
        this.arg$1 = sEMessageComposeHTML;
        this.arg$2 = keyStatus;
    }

    public static Runnable lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML, KeyStatus keyStatus) {
        return new SEMessageComposeHTML$$Lambda$4(sEMessageComposeHTML, keyStatus);
    }

    @Override
    public void run() {
        this.arg$1.onMessageLoadFinishedWithStatus(this.arg$2);
    }
}
