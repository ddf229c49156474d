package com.ixderia.billing.rest;

import com.ixderia.billing.config.BillingConfig;
import com.ixderia.billing.host.HostResolver;
import com.ixderia.billing.rest.service.SignupService;

/**
 * The signup calls need no account yet, so the endpoint alone names the host.
 */
public class RestClient {

    public static SignupService getApi(BillingConfig.Endpoint endpoint) {
        return ServiceFactory.createSignupService(
                String.format("https://%s/api.php/", HostResolver.resolve(endpoint.getHost())));
    }
}
