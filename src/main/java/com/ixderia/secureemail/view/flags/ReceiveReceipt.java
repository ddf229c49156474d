/*
 * Maps each receive-receipt state to an icon theme attribute id, with NONE storing -1 instead.
 */
package com.ixderia.secureemail.view.flags;

import com.ixderia.secureemail.R;

public enum ReceiveReceipt {
    PROGRESS(R.attr.iconReceiveReceiptProgress),
    DONE(R.attr.iconReceiveReceiptDone),
    OFF(R.attr.iconReceiveReceiptOff),
    NONE(-1);


    public int mIcon;
    ReceiveReceipt(int r){
        mIcon=r;
    }
}
