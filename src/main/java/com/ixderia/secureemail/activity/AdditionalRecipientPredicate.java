/*
 * Adapts MergedAdapter's additional-recipient check into a java8 Predicate over ac entries, with
 * the comparison text fixed when the predicate is created so a stream can filter with it.
 */
package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java8.util.function.Predicate;

/**
 * Predicate that delegates to the adapter's additional-recipient check for the given text.
 */
final class AdditionalRecipientPredicate implements Predicate<ac> {

    /**
     * Stores the adapter and text once, and each test call passes that same text along with the
     * entry being tested.
     */
    public static Predicate<ac> create(final SEMessageComposeHTML.MergedAdapter theAdapter,
                                       final String theFilteredEmail) {
        return new AdditionalRecipientPredicate(theAdapter, theFilteredEmail);
    }

    private final SEMessageComposeHTML.MergedAdapter adapter;
    private final String text;

    private AdditionalRecipientPredicate(final SEMessageComposeHTML.MergedAdapter theAdapter,
                                         final String theFilteredEmail) {
        this.adapter = theAdapter;
        text = theFilteredEmail;
    }

    @Override
    public boolean test(ac recipientEntry) {
        return adapter.isAdditionalRecipient(text, recipientEntry);
    }
}
