/*
 * Reads the board's eth0 and wlan0 interfaces: MACs from their sysfs address files and IPv4
 * addresses from NetworkInterface. It also checks whether the active network claims internet
 * access. Missing interfaces and read errors come back as null or as the caller's default, never
 * as exceptions.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    private static final String ETH = "eth0";
    private static final String WLAN = "wlan0";

    /**
     * The MAC of eth0 in upper case, or null.
     */
    public static String getEthMac() {
        return readMac(ETH);
    }

    /**
     * Null without Wi-Fi.
     */
    public static String getWifiMac() {
        return readMac(WLAN);
    }

    public static String getEthIp(String defValue) {
        String ip = getIpv4(ETH);
        // defValue covers both a missing eth0 and an eth0 without an IPv4 address.
        return ip != null ? ip : defValue;
    }

    /**
     * Null without a Wi-Fi address.
     */
    public static String getWifiIp() {
        return getIpv4(WLAN);
    }

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // caps is null when no capability info is available, which counts as not connected. The
        // INTERNET capability means the network claims internet access, not that access was
        // verified.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static String readMac(String name) {
        String mac = FileUtils.readText(new File("/sys/class/net/" + name + "/address"));
        // The sysfs file ends in a newline, hence the trim, so "aa:bb:cc:dd:ee:ff\n" becomes
        // "AA:BB:CC:DD:EE:FF". A missing or blank file gives null.
        return mac == null || mac.trim().isEmpty() ? null : mac.trim().toUpperCase();
    }

    private static String getIpv4(String name) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            if (ni == null) return null;
            // The first IPv4 address in enumeration order is returned. IPv6 addresses, link-local
            // ones included, are skipped.
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Socket errors are logged and then reported as null, the same as a missing interface.
            e.printStackTrace();
        }
        return null;
    }
}
