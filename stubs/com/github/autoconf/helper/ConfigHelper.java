package com.github.autoconf.helper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Stand-in for the outside configuration library's ConfigHelper, which no registry serves here.
 * It offers only the process info that this library reads: the application's name from the system
 * property process.name, and this host's first non-loopback IPv4 address.
 */
public final class ConfigHelper {
    private static final ProcessInfo PROCESS_INFO = new ProcessInfo();

    private ConfigHelper() {
    }

    public static ProcessInfo getProcessInfo() {
        return PROCESS_INFO;
    }

    public static class ProcessInfo {
        public String getName() {
            return System.getProperty("process.name", "unknown");
        }

        public String getIp() {
            try {
                for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                // no interface could be read: fall back to loopback
            }
            return "127.0.0.1";
        }
    }
}
