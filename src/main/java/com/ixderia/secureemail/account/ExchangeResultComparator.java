/*
 * Singleton comparator that casts both arguments to ConversationGroup and orders them by the first
 * one's compareByState; any other argument type throws ClassCastException.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.data.ConversationGroup;

import java.util.Comparator;

final class ExchangeResultComparator implements Comparator {
    private static final ExchangeResultComparator INSTANCE = new ExchangeResultComparator();

    private ExchangeResultComparator() {
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object a, Object b) {
        return ((ConversationGroup) a).compareByState((ConversationGroup) b);
    }
}
