/*
 * Finds this machine's IP and MAC address by running /sbin/ifconfig and scanning its output line
 * by line for marker text. The parameterised methods do the scanning, and the no-argument ones
 * supply the markers. The MAC lookup tries a second marker when the first finds nothing. Failures
 * to run or read the command are logged as warnings.
 */
package com.calvizo.common.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.license.verifier.DeviceCodeVerifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CustomDeviceCodeVerifier extends DeviceCodeVerifier {

    private Log log = LogFactory.get(this.getClass());

    /**
     * 根据命令行获取ip地址
     *
     * @param startSign 起始标志
     * @param endSign   结束标志
     */
    public  String getIpAddr(String startSign, String endSign) {
        Process p = null;
        BufferedReader in = null;
        String ip = "";
        try {
            p = Runtime.getRuntime().exec("/sbin/ifconfig");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((ip = in.readLine()) != null) {
                // Only the start marker is matched against the lower-cased line, so startSign must
                // be lower case. The end marker is matched as written.
                int bIdx = ip.toLowerCase().indexOf(startSign);
                int eIdx = ip.indexOf(endSign);
                if (bIdx >= 0 && eIdx > bIdx) {
                    ip = ip.substring(bIdx + startSign.length(), eIdx).trim();
                    break;
                }
            }
        } catch (Exception ex) {
            log.warn(ex);
        }
        // If no line matches, the loop ends when readLine returns null, so null is returned rather
        // than an empty string.
        return ip;
    }

    /**
     * 根据命令行获取mac地址
     *
     * @param sign 起始标志
     */
    public  String getMacAddr(String sign) {
        Process p = null;
        BufferedReader in = null;
        String mac = "";
        try {
            p = Runtime.getRuntime().exec("/sbin/ifconfig");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((mac = in.readLine()) != null) {
                int index = mac.toLowerCase().indexOf(sign);
                if (index >= 0) {
                    // Skips the marker and one more character, then keeps the first
                    // space-separated token.
                    mac = mac.substring(index + sign.length() + 1).trim();
                    mac = mac.split(" ")[0];
                    break;
                }
            }
        } catch (Exception ex) {
            log.warn(ex);
        } finally {
            // Turns a null left by an unmatched scan into an empty string, which getMacAddr()
            // relies on to try its fallback marker.
            mac = mac != null ? mac.trim() : "";
        }
        return mac;
    }

    /**
     * 获取ip地址
     */
    public  String getIpAddr() {
        return getIpAddr("inet addr:", "Bcast:");
    }

    /**
     * 获取mac地址
     */
    public  String getMacAddr() {
        String mac = getMacAddr("hwaddr");
        return (mac.equals("") ? getMacAddr("ether") : mac);
    }
}
