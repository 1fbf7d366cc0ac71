/*
 * Maps the ro.build.characteristics system property to short codes in two different schemes. It
 * also holds a device type in a public static field, which getDeviceType returns as it stands, 0
 * until something assigns it.
 */
package app.elnedor.utils;

import android.text.TextUtils;

import com.hihonor.android.os.SystemPropertiesEx;

import java.util.Locale;

public class DeviceUtils {
    public static int deviceType;

    public static int getDeviceType() {
        return deviceType;
    }

    /**
     * Lowercases before matching, so "Tablet" and "tablet" both give 2; "default" gives 1, "tv" 3,
     * and an empty or unknown value -1.
     */
    public static short getDeviceCharacteristic() {
        String deviceCharacteristic = SystemPropertiesEx.get("ro.build.characteristics", "");
        if (TextUtils.isEmpty(deviceCharacteristic)) {
            return (short)-1;
        }

        switch (deviceCharacteristic.toLowerCase(Locale.ENGLISH)) {
            case "default" :
                return (short) 1;
            case "tablet" :
                return (short) 2;
            case "tv" :
                return (short) 3;
            default:
                ElneDorLog.detailLog("DeviceUtils", "the device type string can not be defined");
                return (short) -1;
        }
    }

    /**
     * Same matching shifted up by one ("default" 2, "tablet" 3, "tv" 4), but an empty or unknown
     * value falls back to 2 rather than an error code.
     */
    public static short getDeviceCharacteristicCode() {
        String deviceCharacteristic = SystemPropertiesEx.get("ro.build.characteristics", "");
        deviceCharacteristic = deviceCharacteristic.toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(deviceCharacteristic)) {
            return (short) 2;
        }
        switch (deviceCharacteristic) {
            case "default":
                return (short) 2;
            case "tablet":
                return (short) 3;
            case "tv":
                return (short) 4;
            default:
                ElneDorLog.detailLog("DeviceUtils", "the device type string can not be defined");
                return (short) 2;
        }
    }
}
