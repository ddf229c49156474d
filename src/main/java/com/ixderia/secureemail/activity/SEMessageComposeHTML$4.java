/*
 * Keeps the message format in sync with a selection list. The position is used directly as an
 * index into MessageFormat.values(), so the list entries must follow the enum's declaration order;
 * an out-of-range position throws. The position is also stored as the account's preferred format,
 * but only when an account is set.
 */
package com.ixderia.secureemail.activity;

import android.view.View;
import android.widget.AdapterView;

import com.ixderia.secureemail.model.JwsMessageInfo;

class SEMessageComposeHTML$4 implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$4(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        this.this$0.setFormat(JwsMessageInfo.MessageFormat.values()[position]);
        if (this.this$0.getAccount() != null) {
            this.this$0.getAccount().setPreferedFormat(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
