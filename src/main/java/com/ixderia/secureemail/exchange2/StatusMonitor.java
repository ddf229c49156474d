/*
 * Lifecycle contract for a background monitor: start() begins its work and stop() ends it.
 */
package com.ixderia.secureemail.exchange2;

public interface StatusMonitor {
    void start();
    void stop();
}
