package com.hihonor.devicemanager.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the package that hosts the device manager service.
 */
public final class IConnectBindUtils {
    private static final String ICONNECT_PKG_NAME = "com.hihonor.iconnect";

    private IConnectBindUtils() {
    }

    /**
     * With isInDevice the service is the system's (the iconnect package); otherwise (an app
     * that carries the service itself) it is the caller's own package.
     */
    public static String getPackageName(Context context, boolean isInDevice) {
        if (isInDevice || context == null) {
            return ICONNECT_PKG_NAME;
        }
        return context.getPackageName();
    }
}
