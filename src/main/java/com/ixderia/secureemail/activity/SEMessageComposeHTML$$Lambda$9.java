/*
 * Forwards a dialog click to the static SEMessageComposeHTML.onBackPressedCancel. It holds no
 * state, so lambdaFactory$ always returns one shared instance instead of allocating a new one.
 */
package com.ixderia.secureemail.activity;

import android.content.DialogInterface;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$9 implements DialogInterface.OnClickListener {
    private static final SEMessageComposeHTML$$Lambda$9 instance = new SEMessageComposeHTML$$Lambda$9();

    private SEMessageComposeHTML$$Lambda$9() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SEMessageComposeHTML.onBackPressedCancel(dialogInterface, i);
    }
}
