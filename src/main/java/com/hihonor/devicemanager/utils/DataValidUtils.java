package com.hihonor.devicemanager.utils;

import android.text.TextUtils;

import com.hihonor.devicemanager.Property;

/**
 * Checks of ids and values before they are sent to the device manager service.
 */
public final class DataValidUtils {
    private static final int MAX_ID_LENGTH = 256;

    private DataValidUtils() {
    }

    /**
     * A device id (node id, udid or cloud id) is non-empty, at most 256 characters and has no
     * white space.
     */
    public static boolean isDevIdValid(String devId) {
        return isIdValid(devId);
    }

    public static boolean isProdIdValid(String prodId) {
        return isIdValid(prodId);
    }

    public static boolean isServiceIdValid(String serviceId) {
        return isIdValid(serviceId);
    }

    public static boolean isPropertyIdValid(String propertyId) {
        return isIdValid(propertyId);
    }

    /**
     * A string property is one with a valid id and a non-null String value.
     */
    public static boolean isStringPropertyValid(Property property) {
        return property != null && isPropertyIdValid(property.getPropertyId())
                && property.getPropertyValue() instanceof String;
    }

    private static boolean isIdValid(String id) {
        if (TextUtils.isEmpty(id) || id.length() > MAX_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (Character.isWhitespace(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
