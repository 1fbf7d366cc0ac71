package com.hihonor.android.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the vendor's Wi-Fi extension. It keeps the Wi-Fi mode it is given (0 normal, 1005..1008
 * the share modes the app sets), the low-latency mode (only with Wi-Fi on) and whether the Wi-Fi
 * filter is off; network configurations come from the WifiManager.
 */
public class WifiManagerEx {
    private static final String TAG = "WifiManagerEx";
    private static volatile int wifiMode;
    private static volatile boolean lowLatency;
    private static volatile boolean filterDisabled;

    public static int getWifiMode(Context context) {
        return wifiMode;
    }

    public static void setWifiMode(Context context, int mode) {
        Log.i(TAG, "setWifiMode " + wifiMode + " -> " + mode);
        wifiMode = mode;
    }

    public static int setWifiLowLatencyMode(Context context, boolean enable) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null || !manager.isWifiEnabled()) {
            return -1;
        }
        lowLatency = enable;
        Log.i(TAG, "setWifiLowLatencyMode " + enable);
        return 0;
    }

    public static WifiConfiguration getWifiConfigurationForNetworkId(WifiManager manager, int networkId) {
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }

    public static boolean disableWifiFilter(IBinder token, Context context) {
        filterDisabled = true;
        return true;
    }

    public static boolean enableWifiFilter(IBinder token, Context context) {
        filterDisabled = false;
        return true;
    }
}
