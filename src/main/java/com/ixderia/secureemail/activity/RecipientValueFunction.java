package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java8.util.function.Function;

/**
 * Maps a recipient entry to the value returned by its {@code d()} accessor.
 */
final class RecipientValueFunction implements Function<ac, CharSequence> {

    /**
     * Holds no state, so one shared instance serves every caller and create never allocates.
     */
    private final static RecipientValueFunction instance = new RecipientValueFunction();

    private RecipientValueFunction(){}

    public static Function<ac, CharSequence> create(){
        return instance;
    }

    @Override
    public CharSequence apply(ac recipientEntry) {
        return recipientEntry.d();
    }
}
