package com.hihonor.android.app;

import android.util.Log;

/** Stand-in for the vendor's authorised-operation log; it writes the record to the log under the label's tag. */
public class HiLog {
    public static int authPrintf(HiLogLabel label, String apkName, String appName, String packageName, String name,
            String msg) {
        return Log.i(label.tag, String.format("auth[%x] %s|%s|%s|%s|%s", label.domain, apkName, appName, packageName,
                name, msg));
    }
}
