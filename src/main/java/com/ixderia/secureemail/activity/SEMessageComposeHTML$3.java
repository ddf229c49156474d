/*
 * Maps a three-button alert onto the compose screen. Positive sends the message, neutral starts
 * the draft-save path, and negative closes the activity. Cancelling the dialog is handled exactly
 * like negative.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

class SEMessageComposeHTML$3 implements AlertDialogClickListener {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$3(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onPositiveClick() {
        this.this$0.onSend();
    }

    @Override
    public void onNegativeClick() {
        this.this$0.finish();
    }

    @Override
    public void onNeutralClick() {
        this.this$0.onSaveDraftSelected();
    }

    @Override
    public void onCancel() {
        onNegativeClick();
    }
}
