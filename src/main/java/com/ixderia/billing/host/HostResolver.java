package com.ixderia.billing.host;

import com.ixderia.billing.net.HostAddress;

/**
 * Maps the API host named in the code to the address that is dialled. The system properties
 * billing.host and billing.port, where set, replace the host and add a port; without them the
 * host is kept and the scheme's default port is used.
 */
public class HostResolver {
    public static final String HOST_PROPERTY = "billing.host";
    public static final String PORT_PROPERTY = "billing.port";

    /**
     * Returns "host" or "host:port", ready to be put between the scheme and the path.
     */
    public static String resolve(String host) {
        return resolveAddress(host).toString();
    }

    public static HostAddress resolveAddress(String host) {
        String port = System.getProperty(PORT_PROPERTY);
        return new HostAddress(System.getProperty(HOST_PROPERTY, host),
                port == null || port.isEmpty() ? 0 : Integer.parseInt(port));
    }
}
