/*
 * Maps each read-receipt state to an icon theme attribute id, with NONE storing -1.
 */
package com.ixderia.secureemail.view.flags;

import com.ixderia.secureemail.R;

public enum ReadReceipt {
    PROGRESS(R.attr.iconReadReceiptProgress),
    DONE(R.attr.iconReadReceiptDone),
    OFF(R.attr.iconReadReceiptOff),
    NONE(-1);


    public int mIcon;
    ReadReceipt(int r){
        mIcon=r;
    }
}
