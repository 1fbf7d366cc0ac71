package app.core;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's configuration: the values the SDK manager hands out through
 * ConfigAccess. Each value lives in its own field; one that nothing sets keeps its default.
 */
public class SdkConfig {
    private String id;
    private String appTag;
    private String[] tags;
    private String appId;
    private String channel;
    private boolean enabled;
    private String serverUrl;
    private String country;
    private int versionCode;
    private Context context;
    private String appName;
    private int maxCacheSize;
    private String accessToken;
    private int retryCount;
    private boolean debugMode;
    private String sdkVersion;
    private String channelId;
    private String[] filterList;
    private boolean primaryEnabled;
    private boolean secondaryEnabled;

    public String getId() {
        return id;
    }

    public void setAppTag(String appTag) {
        this.appTag = appTag;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String getAppId() {
        return appId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getCountry() {
        return country;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public Context getContext() {
        return context;
    }

    public String getAppName() {
        return appName;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public String[] getFilterList() {
        return filterList;
    }

    public boolean isPrimaryEnabled() {
        return primaryEnabled;
    }

    public boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }
}
