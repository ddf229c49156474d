/*
 * Wraps the compose activity as a NewAlertDialog.Action, so that running the dialog action calls
 * onSendConfirmed on the activity captured by lambdaFactory$.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$3 implements NewAlertDialog.Action {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$3(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static NewAlertDialog.Action lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$3(sEMessageComposeHTML);
    }

    @Override
    public void call() {
        this.arg$1.onSendConfirmed();
    }
}
