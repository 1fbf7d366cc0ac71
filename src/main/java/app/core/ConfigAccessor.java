/*
 * Static lookups that resolve a group by name through the SdkManager singleton, then an item in
 * that group by key, then read one field. Most getters read the item's ConfigValue through
 * findEntry. isSet and isEnabledEntry read the item itself instead. A missing group, item or value
 * gives an empty string to text getters and false to boolean getters, so callers never receive
 * null from these methods.
 */
package app.core;

/**
 * 配置读取接口
 */
public abstract class ConfigAccessor {
    public static String getValue(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? value.getValue() : "";
    }
    
    public static boolean getFlag(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? (value.getFlag()) : false;
    }

    /**
     * Returns null in three cases: the group is unknown, the key is absent from the group, or the
     * item has no ConfigValue. Each public getter maps that null to its own default.
     */
    private static ConfigValue findEntry(String group, String key) {
        ConfigGroup hiG = SdkManager.getInstance().getGroup(group);
        if (null != hiG) {
            ConfigItem i = hiG.getItem(key);
            if (null != i) {
                return i.getConfigValue();
            }
        }
        return null;
    }

    public static String getLabel(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? value.getLabel() : "";
    }
    public static boolean isAllowed(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? (value.isAllowed()) : false;
    }
    /**
     * Asks the ConfigItem directly rather than its ConfigValue, so this can return true for an
     * item whose value is null. The value-based getters would report that same item as empty or
     * false.
     */
    public static boolean isSet(String group, String key) {
        ConfigGroup hiG = SdkManager.getInstance().getGroup(group);
        if (null != hiG) {
            ConfigItem i = hiG.getItem(key);
            if (null != i) {
                return i.isSet();
            }
        }
        return false;
    }

    public static String getText(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? (value.getText()) : "";
    }

    public static boolean isFlagged(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? value.isFlagged() : false;
    }

    /**
     * Uses the same item-level path as isSet, so an item without a ConfigValue still reports its
     * own enabled state here.
     */
    public static boolean isEnabledEntry(String group, String key) {
        ConfigGroup hiG = SdkManager.getInstance().getGroup(group);
        if (null != hiG) {
            ConfigItem i = hiG.getItem(key);
            if (null != i) {
                return i.isEnabled();
            }
        }
        return false;
    }
    public static String getName(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? value.getName() : "";
    }

    public static boolean isActive(String group, String key) {
        ConfigValue value = findEntry(group, key);
        return null != value ? value.isActive() : false;
    }
}
