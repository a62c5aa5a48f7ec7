package com.calvizo.license.verifier;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Stand-in for the licence library's DeviceCodeVerifier (the maker's library is not available): the device code of
 * this machine, derived from its address. The MAC address comes first, the IP address next, the host's address last;
 * subclasses may read them another way (common.util.CustomDeviceCodeVerifier reads ifconfig). The code is the upper-case
 * hex of the first 16 bytes of SHA-256 over that address. It issues and checks no licence.
 * Compiled into the program from stubs/license-verifier/src/main/java (build-helper add-source in pom.xml).
 */
public class DeviceCodeVerifier {

    public String getDeviceCode() {
        String address = getMacAddr();
        if (address == null || address.trim().isEmpty()) {
            address = getIpAddr();
        }
        try {
            if (address == null || address.trim().isEmpty()) {
                address = InetAddress.getLocalHost().getHostAddress();
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(address.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                code.append(String.format("%02X", hash[i]));
            }
            return code.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** MAC address (xx:xx:..) of the first interface that is up, not loopback, and has one */
    public String getMacAddr() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            // no interface list: the IP address is used
        }
        return "";
    }

    public String getIpAddr() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
