package com.hihonor.devicemanager.utils;

import android.util.Log;

/**
 * Logger of the device manager client; every tag gets the "DM_" prefix.
 */
public final class DMLog {
    private static final String PREFIX = "DM_";

    private DMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
