/*
 * Exposes MergedAdapter's recipientKey as a java8 Function, so callers can use the key computation
 * wherever a Function is expected.
 */
package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java8.util.function.Function;

/**
 * Maps a recipient entry to the key computed by MergedAdapter.
 */
final class RecipientKeyFunction implements Function<ac, String> {

    /**
     * Holds no state, so this single instance is shared by every caller of create.
     */
    private final static RecipientKeyFunction instance = new RecipientKeyFunction();

    private RecipientKeyFunction(){}

    public static Function<ac, String> create(){
       return instance;
    }

    @Override
    public String apply(ac recipientEntry) {
        return SEMessageComposeHTML.MergedAdapter.recipientKey(recipientEntry);
    }
}
