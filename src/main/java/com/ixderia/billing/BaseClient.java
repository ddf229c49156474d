package com.ixderia.billing;

import com.ixderia.billing.config.BillingConfig;

/**
 * Base of the account service clients. HostResolver turns the host named here into the address
 * that is dialled.
 */
public class BaseClient {

    /**
     * Every domain the service offers is served by the one API host, so the host does not depend
     * on the email.
     */
    protected String getHostAddress(String email) {
        return BillingConfig.Endpoint.DEFAULT.getHost();
    }
}
