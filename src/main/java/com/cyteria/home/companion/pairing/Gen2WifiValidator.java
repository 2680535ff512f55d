/*
 * Judges from a WifiInfo snapshot whether the phone lacks a usable Wi-Fi connection.
 */
package com.cyteria.home.companion.pairing;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

public class Gen2WifiValidator {

    public boolean isDisconnected(WifiInfo wifiInfo) {
        // True for null info, an invalid network id, or the placeholder SSID reported when the
        // real name is unavailable.
        return wifiInfo == null ||
                wifiInfo.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID ||
                "<unknown ssid>".equals(wifiInfo.getSSID());
    }

    public boolean isWifiNetworkInvalid(WifiInfo info) {
        // Here, invalid means exactly the same as disconnected.
        return isDisconnected(info);
    }
}
