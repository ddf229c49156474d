/*
 * Handles the result of the account picker. On a selection it looks up the account by email
 * through Preferences, and continues only if handleAccount returns true. In that case it builds
 * the GUI first and then loads data from the intent and saved-state bundle captured at
 * construction. Cancelling closes the activity.
 */
package com.ixderia.secureemail.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixderia.secureemail.fragment.dialog.SelectAccountDialog;
import com.ixderia.secureemail.oldcode.Preferences;

class SEMessageComposeHTML$1 implements SelectAccountDialog.OnAccountSelectedListener {
    final /* synthetic */ SEMessageComposeHTML this$0;
    final /* synthetic */ Intent val$intent;
    final /* synthetic */ Bundle val$savedInstanceState;

    SEMessageComposeHTML$1(SEMessageComposeHTML sEMessageComposeHTML, Intent intent, Bundle bundle) {
        this.this$0 = sEMessageComposeHTML;
        this.val$intent = intent;
        this.val$savedInstanceState = bundle;
    }

    @Override
    public void onSelect(String accountEmail) {
        if (this.this$0.handleAccount(Preferences.getPreferences(this.this$0).getAccount(accountEmail))) {
            this.this$0.initGui();
            this.this$0.initData(this.val$intent, this.val$savedInstanceState);
        }
    }

    @Override
    public void onCancel() {
        // The flag is cleared before finish(), so anything that reads it while the activity closes
        // sees no draft pending.
        this.this$0.mDraftNeedsSaving = false;
        this.this$0.finish();
    }
}
