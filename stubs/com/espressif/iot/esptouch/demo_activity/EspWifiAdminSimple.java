/*
 * Stand-in for the ESPTouch demo's Wi-Fi helper: the SSID and BSSID of the network the phone is
 * connected to, from the system's WifiManager; null when not connected.
 */
package com.espressif.iot.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectedWifiInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // WifiInfo quotes an SSID that is valid UTF-8
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getConnectedWifiInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1 ? info : null;
    }
}
