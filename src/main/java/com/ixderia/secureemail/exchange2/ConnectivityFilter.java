/*
 * Filter for the monitor's interval stream that ignores the tick value. It lets a tick through
 * only when NetworkUtils.isOnline() reports a connection, so offline ticks send no request.
 */
package com.ixderia.secureemail.exchange2;

import com.ixderia.secureemail.util.NetworkUtils;

import rx.functions.Func1;

final class ConnectivityFilter implements Func1 {
    private final static ConnectivityFilter INSTANCE = new ConnectivityFilter();

    private ConnectivityFilter() {
    }


    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object time) {
        return NetworkUtils.isOnline();
    }
}
