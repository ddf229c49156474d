/*
 * Singleton Callable that returns NetworkUtils.isOnline. Each call checks again, so the answer
 * reflects the network state at the moment it runs.
 */
package com.ixderia.secureemail.account;

import java.util.concurrent.Callable;

import com.ixderia.secureemail.util.NetworkUtils;

final class ProviderCallable implements Callable<Boolean> {

    private static final ProviderCallable INSTANCE = new ProviderCallable();

    private ProviderCallable() {
    }

    public static Callable<Boolean> get() {
        return INSTANCE;
    }

    @Override
    public Boolean call() {
        return NetworkUtils.isOnline();
    }
}
