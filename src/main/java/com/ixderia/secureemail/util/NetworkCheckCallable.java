/*
 * Singleton Callable that reports connectivity: call blocks on NetworkUtils.isOnline and returns
 * true, or throws a ServiceException so an Observable built from it emits an error instead.
 */
package com.ixderia.secureemail.util;

import com.independentsoft.exchange.ServiceException;

import java.util.concurrent.Callable;

final class NetworkCheckCallable implements Callable {

    private static final NetworkCheckCallable INSTANCE = new NetworkCheckCallable();

    private NetworkCheckCallable() {
    }

    public static Callable getInstance() {
        return INSTANCE;
    }


    public Object call() throws Exception {
        if (NetworkUtils.isOnline()) {
            return true;
        }
        throw new ServiceException("No internet connection available", null, null);
    }
}
