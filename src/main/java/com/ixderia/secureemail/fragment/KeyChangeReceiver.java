/*
 * Broadcast receiver that, on any intent it receives, makes the owning key management fragment
 * reload its key list and recompute its create-button state.
 */
package com.ixderia.secureemail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class KeyChangeReceiver extends BroadcastReceiver {
    final SEKeyManagementFragment fragment;

    KeyChangeReceiver(SEKeyManagementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.fragment.refreshKeys();
        this.fragment.refreshButtonState();
    }
}
