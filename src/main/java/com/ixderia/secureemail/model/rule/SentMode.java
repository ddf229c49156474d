/*
 * Lists the five recipient tests a rule can apply: to me, cc me, to or cc me, only to me, not to
 * me. Each test has a label resource, and JwsCondition stores one as the sent-mode value.
 */
package com.ixderia.secureemail.model.rule;

import com.ixderia.secureemail.R;

public enum SentMode {
    SentToMe(R.string.rule_condition_sent_mode_sent_to_me),
    SentCcMe(R.string.rule_condition_sent_mode_sent_cc_me),
    SentToOrCcMe(R.string.rule_condition_sent_mode_sent_to_or_cc_me),
    SentOnlyToMe(R.string.rule_condition_sent_mode_sent_only_to_me),
    NotSentToMe(R.string.rule_condition_sent_mode_not_sent_to_me);

    private int mStringRes;

    SentMode(int stringRes) {
        mStringRes = stringRes;
    }

    public int getStringRes() {
        return mStringRes;
    }
}
