/*
 * Provides one shared, stateless Action1 that hands each error it receives to MergedAdapter's
 * logError.
 */
package com.ixderia.secureemail.activity;

import rx.functions.Action1;

/**
 * Passes errors of the distinct-entries stream to MergedAdapter.
 */
final class ErrorLogAction implements Action1 {

    private final static ErrorLogAction instance = new ErrorLogAction();

    private ErrorLogAction(){}

    public static Action1 create(){
        return instance;
    }

    @Override
    public void call(Object e) {
        // The cast assumes every value passed in is a Throwable; any other value throws
        // ClassCastException.
        SEMessageComposeHTML.MergedAdapter.logError((Throwable) e);
    }
}
