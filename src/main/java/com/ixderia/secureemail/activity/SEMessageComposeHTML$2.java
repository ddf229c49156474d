/*
 * Validates recipient text for an AutoCompleteTextView against address patterns. fixText returns
 * the invalid text unchanged, so nothing is rewritten.
 */
package com.ixderia.secureemail.activity;

import android.widget.AutoCompleteTextView;

class SEMessageComposeHTML$2 implements AutoCompleteTextView.Validator {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$2(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public boolean isValid(CharSequence value) {
        String address = value.toString();
        return address.matches("([-_\\.\\w]+)@([-_\\.\\w]+)") || address.matches("((([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))\\s*,\\s*)*(([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))\\s*,?") || address.matches("(([-_\\.\\w]+)@([-_\\.\\w]+)|(<([-_\\.\\w]+)@([-_\\.\\w]+)>)|(.+<([-_\\.\\w]+)@([-_\\.\\w]+)>))");
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
    }
}
