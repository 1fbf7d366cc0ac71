package com.hihonor.android.app;

import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the vendor's package-name constants: the vendor name is the device's manufacturer,
 * and the file manager ("disk") package is named after it.
 */
public class GtaPkgNameConstant {
    public static final String GTA_PRODUCT_VENDOR_LOWER = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);

    public static final String GTA_PACKAGE_NAME_DISK = "com." + GTA_PRODUCT_VENDOR_LOWER + ".hidisk";
}
