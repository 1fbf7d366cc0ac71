/*
 * Static facade over the process-wide SdkManager singleton and its single SdkConfig. Every method
 * except getIdIfEnabled(false) calls SdkManager.getInstance(), so the first call from anywhere
 * creates the manager and its config. Later calls read and write that same config object, so a
 * value set here is seen by every getter and by other classes that use it, such as HttpClient
 * reading the Context. Values pass through unchanged, with no checks added here.
 */
package app.core;

import android.content.Context;

import java.util.Set;

public abstract class ConfigAccess {
    /**
     * When enabled is false this returns an empty string without touching SdkManager, so no
     * singleton is created on that path.
     */
    public static String getIdIfEnabled(boolean enabled) {
        return enabled ? SdkManager.getInstance().getConfig().getId() : "";
    }

    /**
     * Returns the key set of the shared ConcurrentHashMap, which is a live view rather than a
     * snapshot, so later registrations show up in it.
     */
    public static Set<String> getServiceNames() {
        return SdkManager.getInstance().getServiceNames();
    }

    public static void setAppTag(String appTag) {
        SdkManager.getInstance().getConfig().setAppTag(appTag);
    }

    public static void setTags(String[] tags) {
        SdkManager.getInstance().getConfig().setTags(tags);
    }

    public static String getAppId() {
        return SdkManager.getInstance().getConfig().getAppId();
    }

    public static void setChannel(String channel) {
        SdkManager.getInstance().getConfig().setChannel(channel);
    }

    public static void setEnabled(boolean enable) {
        SdkManager.getInstance().getConfig().setEnabled(enable);
    }

    public static String getServerUrl() {
        return SdkManager.getInstance().getConfig().getServerUrl();
    }

    public static String getCountry() {
        return SdkManager.getInstance().getConfig().getCountry();
    }

    public static int getVersionCode() {
        return SdkManager.getInstance().getConfig().getVersionCode();
    }

    public static Context getContext() {
        return SdkManager.getInstance().getConfig().getContext();
    }

    public static String getAppName() {
        return SdkManager.getInstance().getConfig().getAppName();
    }

    public static int getMaxCacheSize() {
        return SdkManager.getInstance().getConfig().getMaxCacheSize();
    }

    public static String getAccessToken() {
        return SdkManager.getInstance().getConfig().getAccessToken();
    }

    public static int getRetryCount() {
        return SdkManager.getInstance().getConfig().getRetryCount();
    }

    public static boolean isDebugMode() {
        return SdkManager.getInstance().getConfig().isDebugMode();
    }

    public static String getSdkVersion() {
        return SdkManager.getInstance().getConfig().getSdkVersion();
    }

    public static String getChannelId() {
        return SdkManager.getInstance().getConfig().getChannelId();
    }

    public static String[] getFilterList() {
        return SdkManager.getInstance().getConfig().getFilterList();
    }

    public static boolean isPrimaryEnabled() {
        return SdkManager.getInstance().getConfig().isPrimaryEnabled();
    }

    public static boolean isSecondaryEnabled() {
        return SdkManager.getInstance().getConfig().isSecondaryEnabled();
    }
}
