/*
 * Immutable host and port pair that builds a URL, choosing http only for port 80 and https for
 * every other port. EMPTY marks a missing address through its null host.
 */
package com.ixderia.billing.net;

import java.io.Serializable;

public class HostAddress implements Serializable {
    public static final HostAddress EMPTY = new HostAddress(null, 0);

    private final String host;
    private final int port;

    public HostAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public boolean isEmpty() {
        return host == null;
    }

    public String getScheme() {
        final String scheme;
        switch (port) {
            case 80:
                scheme = "http";
                break;
            default:
                scheme = "https";
                break;
        }
        return scheme;
    }

    public String getUrl() {
        return getScheme() + "://" + toString() + "/";
    }

    @Override
    public String toString() {
        return host == null ? null : (port <= 0 ? host : host + ":" + port);
    }
}
