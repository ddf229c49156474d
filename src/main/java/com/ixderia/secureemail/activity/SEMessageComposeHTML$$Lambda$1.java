/*
 * Forwards each checked-state change of a CompoundButton to the compose activity's
 * onEncryptCheckChanged, passing the same button and flag. The activity is captured once through
 * lambdaFactory$ and kept for the listener's lifetime.
 */
package com.ixderia.secureemail.activity;

import android.widget.CompoundButton;

final /* synthetic */ class SEMessageComposeHTML$$Lambda$1 implements CompoundButton.OnCheckedChangeListener {
    private final SEMessageComposeHTML arg$1;

    private SEMessageComposeHTML$$Lambda$1(SEMessageComposeHTML sEMessageComposeHTML) {
        this.arg$1 = sEMessageComposeHTML;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(SEMessageComposeHTML sEMessageComposeHTML) {
        return new SEMessageComposeHTML$$Lambda$1(sEMessageComposeHTML);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.arg$1.onEncryptCheckChanged(compoundButton, isChecked);
    }
}
