/*
 * Collects the local interface addresses that can reach a network broadcast address. Each result
 * pairs the interface's own address with its broadcast target. Broadcast discovery uses the result
 * to pick both the packet destination and the address it reports about itself.
 */
package com.ixderia.secureemailsync.network;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Helper class to provide network related functionality.
 */
public class NetworkUtils {

    /**
     * Walks every interface reported by the platform and keeps only its broadcast-capable
     * addresses. An interface with two IPv4 addresses yields two entries, and an empty list is
     * returned when none qualify.
     */
    public static ArrayList<BroadcastAddress> getBroadcastAddresses() throws SocketException {
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        ArrayList<BroadcastAddress> result = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(enumeration)) {
            // Interfaces that do not report multicast support are skipped along with all of their
            // addresses.
            if (networkInterface.supportsMulticast()) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // InterfaceAddress returns a broadcast address only for IPv4, so IPv6
                    // addresses are filtered out here.
                    if (interfaceAddress.getBroadcast() != null) {
                        result.add(new BroadcastAddress(
                                interfaceAddress.getAddress(),
                                interfaceAddress.getBroadcast(),
                                interfaceAddress.getNetworkPrefixLength()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Immutable pairing of a local address with the broadcast address of its subnet. The prefix
     * length is also stored.
     */
    public static class BroadcastAddress {
        private InetAddress address;
        private InetAddress broadcast;
        private short prefixLength;

        public BroadcastAddress(InetAddress address, InetAddress broadcast, short prefixLength) {
            this.address = address;
            this.broadcast = broadcast;
            this.prefixLength = prefixLength;
        }

        public InetAddress getAddress() {
            return address;
        }

        public InetAddress getBroadcast() {
            return broadcast;
        }
    }

}
