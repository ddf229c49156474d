package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import rx.functions.Func1;

/**
 * Maps a recipient entry to the key used to drop duplicate entries.
 */
final class DistinctEntryFunction implements Func1 {

    private final static DistinctEntryFunction instance = new DistinctEntryFunction();

    private DistinctEntryFunction(){}

    public static Func1 create(){
       return instance;
    }

    @Override
    public Object call(Object recipientEntry) {

        return SEMessageComposeHTML.MergedAdapter.distinctKey((ac) recipientEntry);
    }
}
