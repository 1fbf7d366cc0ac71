package com.hihonor.devicemanager.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Masks ids, names, MAC addresses and private property values before they go to the log.
 */
public final class PrivacyPrintUtils {
    private static final String MASK = "***";

    /**
     * Property ids whose values identify a device or a person; their values are masked.
     */
    private static final Set<String> PRIVATE_PROPERTIES = new HashSet<>(Arrays.asList(
            "devName", "btMac", "mac", "udid", "connectedDeviceList", "accountId"));

    private PrivacyPrintUtils() {
    }

    /**
     * Keeps the first and last 4 characters of an id; an id of 8 characters or fewer is masked whole.
     */
    public static String getPriPrintId(String id) {
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        if (id.length() <= 8) {
            return MASK;
        }
        return id.substring(0, 4) + MASK + id.substring(id.length() - 4);
    }

    /**
     * Keeps the first and last character of a string.
     */
    public static String getPriPrintStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if (str.length() <= 2) {
            return MASK;
        }
        return str.charAt(0) + MASK + str.charAt(str.length() - 1);
    }

    /**
     * Keeps the first and last byte of a MAC address such as AA:BB:CC:DD:EE:FF.
     */
    public static String getPriPrintMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        if (mac.length() < 17) {
            return getPriPrintStr(mac);
        }
        return mac.substring(0, 2) + ":**:**:**:**:" + mac.substring(mac.length() - 2);
    }

    /**
     * The value as it may be logged: masked for a private property id, as is otherwise.
     */
    public static String getPriPrintPropValue(String propertyId, String value) {
        if (propertyId != null && PRIVATE_PROPERTIES.contains(propertyId)) {
            return getPriPrintStr(value);
        }
        return value;
    }
}
