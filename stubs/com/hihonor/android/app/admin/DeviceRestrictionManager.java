package com.hihonor.android.app.admin;

import android.content.ComponentName;

import com.hihonor.android.os.SystemPropertiesEx;

/**
 * Stand-in for the vendor's device-administration restrictions (set by an enterprise policy):
 * a restriction is on when its policy property ("persist.sys.mdm.wifi_disabled",
 * "persist.sys.mdm.bluetooth_disabled") is true.
 */
public class DeviceRestrictionManager {
    public boolean isWifiDisabled(ComponentName admin) {
        return SystemPropertiesEx.getBoolean("persist.sys.mdm.wifi_disabled", false);
    }

    public boolean isBluetoothDisabled(ComponentName admin) {
        return SystemPropertiesEx.getBoolean("persist.sys.mdm.bluetooth_disabled", false);
    }
}
