package com.hihonor.android.os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's system-property access. The values live in a table in this process; the
 * host's start command seeds it (--prop key=value) and the app's own set() writes it.
 */
public class SystemPropertiesEx {
    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        String value = PROPERTIES.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = get(key, null);
        if (value == null) {
            return def;
        }
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }

    public static void set(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.put(key, value);
        }
    }
}
