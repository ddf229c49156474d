/*
 * Lets a dialog button trigger the activity's onBackPressedDiscard. The clicked dialog and button
 * index are forwarded unchanged, so the handler can tell which button fired.
 */
package com.ixderia.secureemail.activity;

import android.content.DialogInterface;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$7 implements DialogInterface.OnClickListener {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$7(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$7(sEMessageComposeHTML);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1.onBackPressedDiscard(dialogInterface, i);
    }
}
