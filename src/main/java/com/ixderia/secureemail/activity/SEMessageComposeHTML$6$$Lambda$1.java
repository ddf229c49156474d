/*
 * Binds the network listener's sendUnencryptedMessage to a NewAlertDialog.Action. In the shown
 * code it serves as the positive action of the cached-keys confirmation dialog.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;

final /* synthetic */ class SEMessageComposeHTML$6$$Lambda$1 implements NewAlertDialog.Action {
    private final SEMessageComposeHTML$6 arg$1;

    private SEMessageComposeHTML$6$$Lambda$1(SEMessageComposeHTML$6 internetCheckListener) {
        this.arg$1 = internetCheckListener;
    }

    public static NewAlertDialog.Action lambdaFactory$(SEMessageComposeHTML$6 internetCheckListener) {
        return new SEMessageComposeHTML$6$$Lambda$1(internetCheckListener);
    }

    @Override
    public void call() {
        this.arg$1.sendUnencryptedMessage();
    }
}
