/*
 * Wraps MergedAdapter.isMatchingRecipient as a java8.util Predicate over the captured set. Each
 * tested object is cast to ac, so any other type throws ClassCastException.
 */
package com.ixderia.secureemail.activity;

import com.android.ex.chips.ac;

import java.util.Set;

import java8.util.function.Predicate;

final /* synthetic */ class SEMessageComposeHTML$MergedAdapter$$Lambda$1 implements Predicate {
    private final Set arg$1;

    private SEMessageComposeHTML$MergedAdapter$$Lambda$1(Set set) {
        this.arg$1 = set;
    }

    public static Predicate lambdaFactory$(Set set) {
        return new SEMessageComposeHTML$MergedAdapter$$Lambda$1(set);
    }

    @Override
    public boolean test(Object obj) {
        return SEMessageComposeHTML.MergedAdapter.isMatchingRecipient(this.arg$1, (ac) obj);
    }
}
