/*
 * Wraps a caller-owned list in an Action1 so each entry emitted to it is appended to that list in
 * arrival order.
 */
package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java.util.List;

import rx.functions.Action1;

/**
 * Adds every emitted recipient entry to the given list.
 */
final class RecipientCollectAction implements Action1 {

    public static Action1 create(final List<ac> theRecipients){
        return new RecipientCollectAction(theRecipients);
    }

    private final List<ac> recipients;

    private RecipientCollectAction(final List<ac> theRecipients){
        recipients = theRecipients;
    }

    @Override
    public void call(Object recipientEntry) {
        // The caller's list is changed in place, and a value that is not an ac fails the cast with
        // ClassCastException.
        recipients.add((ac) recipientEntry);
    }
}
