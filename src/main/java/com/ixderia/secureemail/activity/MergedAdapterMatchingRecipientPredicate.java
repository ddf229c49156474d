package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java.util.List;

import java8.util.function.Predicate;

/**
 * Predicate that delegates to MergedAdapter's check of a recipient entry against a list of recipients.
 */
final class MergedAdapterMatchingRecipientPredicate implements Predicate<ac> {

    private final List<ac> recipients;

    /**
     * Keeps the caller's list itself, so later changes to that list change what test matches.
     */
    private MergedAdapterMatchingRecipientPredicate(final List<ac> theRecipients) {
        recipients = theRecipients;
    }


    /**
     * Each call returns a new predicate, since each one is bound to its own recipient list.
     */
    public static Predicate<ac> create(final List<ac> theRecipients){
       return new MergedAdapterMatchingRecipientPredicate(theRecipients);
    }

    @Override
    public boolean test(ac recipientEntry) {
        return SEMessageComposeHTML.MergedAdapter.isMatchingRecipient(recipients, recipientEntry);
    }
}
