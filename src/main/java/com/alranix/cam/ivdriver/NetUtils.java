package com.alranix.cam.ivdriver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Wi-Fi helpers: the current network, the broadcast address for the LAN search and the phone's
 * hotspot.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without the quotes Android adds, or null.
     */
    public static String getCurWifiSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        // Android returns the SSID wrapped in double quotes; this removes every quote, including
        // any inside the name itself.
        return info.getSSID().replace("\"", "");
    }

    public static boolean isWifiConn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The broadcast address of the phone's Wi-Fi network (wlan*, ap*, swlan*), or null when there
     * is none; a null host makes the LAN search go to loopback.
     */
    public static String getHostIP() {
        try {
            // Interfaces are checked in the order the system lists them, and the first broadcast
            // address found wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                // Only interfaces that are up and named wlan, ap or swlan count, so mobile data
                // and loopback are never chosen.
                if (!ni.isUp() || !(name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))) {
                    continue;
                }
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    // IPv6 addresses have no broadcast address and come back null, so only an IPv4
                    // address can end the search.
                    if (broadcast != null) {
                        return broadcast.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A socket error gives the same null as having no Wi-Fi.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns Wi-Fi off and starts the hotspot with this SSID and WPA2 password.
     */
    public static boolean createWifiHotspot(WifiManager wifiManager, String ssid, String pwd) {
        // Wi-Fi stays off while the hotspot runs; AppStartTest checks it is off after MainActivity
        // starts.
        wifiManager.setWifiEnabled(false);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = pwd;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        // The configuration must be stored before the start call, because the start call passes
        // none of its own.
        wifiManager.setWifiApConfiguration(config);
        return wifiManager.startTetheredHotspot(null);
    }

    public static boolean closeWifiHotspot(WifiManager wifiManager) {
        return wifiManager.stopSoftAp();
    }
}
