package com.ixderia.billing;

/**
 * The application as the account service knows it: the name is its OAuth consumer key and the id
 * its consumer secret.
 */
public interface AppIdentity {
    String getAppName();

    String getAppId();
}
