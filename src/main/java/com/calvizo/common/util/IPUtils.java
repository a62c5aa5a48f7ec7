/*
 * Lists this machine's IPv4 addresses with their interface names, skipping interfaces that are
 * down, loopback or virtual; an interface with several IPv4 addresses gives one entry per address.
 */
package com.calvizo.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Addresses of this machine.
 */
public class IPUtils {

    /** The IPv4 addresses of the up, non-loopback interfaces: maps with "name" and "hostAddress". */
    public static List<Map<String, Object>> getEthIp() {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", ni.getName());
                        // The dotted text form, e.g. 192.168.1.10.
                        map.put("hostAddress", address.getHostAddress());
                        list.add(map);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing returns the entries gathered so far, possibly none, instead
            // of throwing.
            return list;
        }
        return list;
    }
}
