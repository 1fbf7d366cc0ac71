/*
 * Captures the BSSID and SSID of the current Wi-Fi connection into a small value object whose
 * fields are only set inside capture. Two snapshots compare equal when both strings match, with
 * null treated as a value, and hashCode uses the same two fields.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Objects;

public class WifiSnapshot {
    private String bssid = null;

    private String ssid = null;

    /**
     * Returns null when there is no context or Wi-Fi is off. If the Wi-Fi service is unavailable
     * it returns an empty snapshot with both fields null, so callers can tell "no Wi-Fi" apart
     * from "connection unknown".
     */
    public static WifiSnapshot capture(Context context, boolean isWifiEnabled) {
        if (context == null || !isWifiEnabled) {
            return null;
        }
        WifiSnapshot wifiConfig = new WifiSnapshot();
        Object wifiManager = context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !(wifiManager instanceof WifiManager)) {
            return wifiConfig;
        }
        WifiInfo wifiInfo = ((WifiManager) wifiManager).getConnectionInfo();
        if (wifiInfo != null) {
            wifiConfig.setBssid(wifiInfo.getBSSID());
            wifiConfig.setSsid(wifiInfo.getSSID());
        }
        return wifiConfig;
    }

    private void setBssid(String bssid) {
        this.bssid = bssid;
    }

    private void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof WifiSnapshot) {
            // Objects.equals treats null on both sides as equal, so two empty snapshots are equal.
            return Objects.equals(bssid, ((WifiSnapshot) obj).getBssid()) && Objects.equals(ssid, ((WifiSnapshot) obj).getSsid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * hash(ssid) + hash(bssid), with null counted as 0; two empty snapshots
        // both hash to 0.
        int result = bssid == null ? 0 : bssid.hashCode();
        int int2 = 31 * (ssid == null ? 0 : ssid.hashCode());
        return int2 + result;
    }

}
