/*
 * Takes a snapshot of the Wi-Fi state from WifiManager into public fields: the connected SSID
 * without its quotes, the gateway and mask in dotted form, and the SSIDs of the last scan with
 * each name once. getWIFISSID resets every field first, so after an early return the caller sees
 * empty or null values rather than those of an earlier call. It reads only what the system already
 * holds and never starts a scan.
 */
package com.talnovia.postekutility.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's Wi-Fi state for the Wi-Fi config forms: the current SSID, the gateway and
 * subnet mask of the current network, and the SSIDs of the last scan. The fields are filled by
 * getWIFISSID and stay as they are until the next call.
 */
public class WIFI {
    /**
     * Never null. Empty when there is no connection info; Android's "<unknown ssid>" is kept as
     * it is, for the callers check for it.
     */
    public String currentSSID = "";
    /**
     * Dotted gateway address, or null when the system gives no DHCP info.
     */
    public String getwayIpS;
    /**
     * Dotted subnet mask, or null when the system gives no DHCP info.
     */
    public String netmaskIpS;
    /**
     * SSIDs of the last scan, each once and none empty. Each call makes a new list, so a list a
     * caller already handed on is not changed.
     */
    public ArrayList<String> wifis_SSID = new ArrayList<>();

    public void getWIFISSID(Context context) {
        currentSSID = "";
        getwayIpS = null;
        netmaskIpS = null;
        wifis_SSID = new ArrayList<>();

        // The application context is used so that WifiManager does not hold on to an activity on
        // older systems.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getSSID() != null) {
            String ssid = info.getSSID();
            // A readable SSID comes in double quotes; one that is not UTF-8 comes as bare hex.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // "\"MyNet\"" becomes "MyNet"; a bare hex SSID is left as it is.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            currentSSID = ssid;
        }

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            getwayIpS = intToIp(dhcpInfo.gateway);
            netmaskIpS = intToIp(dhcpInfo.netmask);
        }

        List<ScanResult> results = null;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            // Older systems throw instead of returning an empty list without location permission.
            e.printStackTrace();
        }
        if (results != null) {
            for (ScanResult result : results) {
                if (result == null || result.SSID == null || result.SSID.length() == 0) {
                    continue;
                }
                // Several access points of one network share an SSID; each name is kept once, in
                // first-seen order.
                if (!wifis_SSID.contains(result.SSID)) {
                    wifis_SSID.add(result.SSID);
                }
            }
        }
    }

    /**
     * DhcpInfo keeps addresses little-endian: the lowest byte is the first number.
     */
    private String intToIp(int ip) {
        // The 0xFF mask after each shift drops the sign bits, so a negative int still gives four
        // numbers from 0 to 255.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
