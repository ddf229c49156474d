/*
 * Lets a dialog button trigger the activity's onBackPressedSave. The dialog and button index are
 * forwarded unchanged to the activity captured by lambdaFactory$.
 */
package com.ixderia.secureemail.activity;

import android.content.DialogInterface;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$8 implements DialogInterface.OnClickListener {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$8(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$8(sEMessageComposeHTML);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1.onBackPressedSave(dialogInterface, i);
    }
}
