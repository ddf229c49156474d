/*
 * Names the host of each account service endpoint. DEFAULT is the only one.
 */
package com.ixderia.billing.config;

public final class BillingConfig {

    public enum Endpoint {
        DEFAULT("billing.example");

        private final String host;

        Endpoint(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
