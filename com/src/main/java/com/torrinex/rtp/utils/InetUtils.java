/*
 * Resolves the local host's name and address, and checks and normalizes IPv4 address strings and
 * host:port pairs. convertLocalIp validates with isIPAddress, then swaps loopback forms for the
 * address from getLocalHostIp. isIPAndPortAvl splits on the colon, applies isIPAddress and isPort,
 * and logs why an address is rejected. A local host that cannot be resolved yields "unknown"
 * rather than an exception.
 */
package com.torrinex.rtp.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InetUtils {
    private final static Logger LOGGER = Logger.getLogger(InetUtils.class);

    /**
     * Falls back to "unknown" when the local host cannot be resolved.
     */
    public static String getLocalHostname() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "unknown";
        }
        return hostname;
    }


    public static String convertLocalIp(String ip) throws Exception {
        if (!isIPAddress(ip)) {
            return null;
        }
        if ("127.0.0.1".equals(ip) || "localhost".equals(ip)) {
            return getLocalHostIp();
        }
        return ip;
    }

    /**
     * The initial value is always replaced. On failure the result is "unknown", which is not an
     * IP.
     */
    public static String getLocalHostIp(){
        String hostip = "127.0.0.1";
        try {
            hostip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            hostip = "unknown";
        }
        return hostip;
    }

    public static Long convertIpToLong(String ipAddr) {
        long result = 0;

        String[] ipAddrInArray = ipAddr.split("\\.");

        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddrInArray[3 - i]);
            result |= ip << i * 8;
        }

        return result;
    }

    /**
     * "localhost" is accepted as an address. Otherwise there must be exactly four decimal parts,
     * each at most 255.
     */
    public static boolean isIPAddress(String ip) {
        // Preserving all tokens keeps "1..2.3" as four parts, one of them empty, so the empty
        // check below rejects it.
        String[] ips = StringUtils.splitPreserveAllTokens(ip, '.');
        if ("localhost".equals(ip)) {
            return true;
        }
        if (ips.length != 4)
            return false;
        for (int i = 0; i < 4; ++i) {
            if (StringUtils.isEmpty(ips[i])) {
                return false;
            }
            // The three-digit cap keeps parseInt small. "007" is accepted, but "0255" is not.
            if (!StringUtils.isNumeric(ips[i]) || ips[i].length() > 3) {
                return false;
            }
            int num = Integer.parseInt(ips[i]);
            if (num > 255 || num < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIPAndPortAvl(String address) {
        if (StringUtils.isEmpty(address)) {
            LOGGER.error("address" + address + "is");
            return false;
        }

        String[] ipAndPort = address.split(":");

        if (ipAndPort.length != 2) {
            LOGGER.error("Invalid address (" + address + "):ip and port are split failed");
            return false;
        }

        String ip = ipAndPort[0];
        if (!isIPAddress(ip)) {
            LOGGER.error("Invalid address (" + address + "): invalid ip");
            return false;
        }

        String port = ipAndPort[1];

        if (!isPort(port)) {
            LOGGER.error("Invalid address (" + address + "): invalid port");
            return false;
        }

        return true;
    }

    public static boolean isPort(String port) {
        // The empty check comes first because commons-lang 2 isNumeric returns true for "". Port 0
        // is accepted.
        if (StringUtils.isEmpty(port)) {
            return false;
        }
        // The five-digit cap keeps parseInt within int range. For example, "99999" parses and then
        // fails the 65535 bound.
        if (!StringUtils.isNumeric(port) || port.length() > 5) {
            return false;
        }

        int num = Integer.parseInt(port);

        if (num < 0 || num > 65535) {
            return false;
        }

        return true;
    }


}
