package com.hihonor.android.util;

import android.util.Log;

/** Stand-in for the vendor's power-statistics log: the record goes to the log under its tag. */
public class HwLogEx {
    public static int dubaid(String tag, String msg) {
        return Log.i(tag, "DUBAI: " + msg);
    }
}
