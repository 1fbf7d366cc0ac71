package com.hihonor.android.app.admin;

import android.content.ComponentName;

import com.hihonor.android.os.SystemPropertiesEx;

/**
 * Stand-in for the vendor's device-administration Wi-Fi P2P restriction: on when the policy property
 * "persist.sys.mdm.wifi_p2p_disabled" is true.
 */
public class DeviceP2PManager {
    public boolean isWifiP2PDisabled(ComponentName admin) {
        return SystemPropertiesEx.getBoolean("persist.sys.mdm.wifi_p2p_disabled", false);
    }
}
