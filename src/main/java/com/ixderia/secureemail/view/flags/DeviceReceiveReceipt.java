/*
 * Maps each device receive-receipt state to a theme attribute id for its icon, with NONE storing
 * -1.
 */
package com.ixderia.secureemail.view.flags;

import com.ixderia.secureemail.R;

public enum DeviceReceiveReceipt {
    PROGRESS(R.attr.iconDeviceReceiveReceiptProgress),
    DONE(R.attr.iconDeviceReceiveReceiptDone),
    OFF(R.attr.iconDeviceReceiveReceiptOff),
    NONE(-1);

    public int mIcon;

    DeviceReceiveReceipt(int r) {
        mIcon = r;
    }
}
