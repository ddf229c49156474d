/*
 * Error fallback that turns any throwable into an empty Observable. A failed status request then
 * ends that tick quietly instead of ending the interval stream.
 */
package com.ixderia.secureemail.exchange2;

import rx.Observable;
import rx.functions.Func1;

final class EmptyErrorFunction implements Func1 {
    private final static EmptyErrorFunction INSTANCE = new EmptyErrorFunction();

    private EmptyErrorFunction() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object throwable) {
        return Observable.empty();
    }
}
