/*
 * Forwards each checked-state change of a CompoundButton to the compose activity's
 * onEncryptSpinnerChanged, passing the same button and flag. The activity is fixed when
 * lambdaFactory$ builds the listener and is never replaced.
 */
package com.ixderia.secureemail.activity;

import android.widget.CompoundButton;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$2 implements CompoundButton.OnCheckedChangeListener {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$2(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$2(sEMessageComposeHTML);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.arg$1.onEncryptSpinnerChanged(compoundButton, isChecked);
    }
}
