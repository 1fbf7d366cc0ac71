/*
 * An abstract event model holding ids, region, payload, version and timestamp, with getters and
 * setters for most of them. addToMap collects events into per-key lists, and copyTo moves the
 * identifying and content fields onto another instance. Subclasses add their own data and can read
 * or set the protected fields directly.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class stands for a general model which can be implemented by other model to get upgraded.
 *
 */
public abstract class UpgradeEvent {
    protected String eventId;

    protected String region;

    /**
     * Defaults to 0 and has no setter in this class, so only subclasses or other classes in the
     * package can change it.
     */
    protected long timestamp = 0L;

    protected String payload;

    protected String sessionId;

    protected String userId;

    protected String deviceId;

    protected String appId;

    protected String appVersion;

    /**
     * Adds the event to the list stored under the given key, creating the list if needed.
     *
     * @param keyMap classified events map
     * @param event the event
     * @param specialSpKey special spKey
     */
    public static void addToMap(Map<String, List<UpgradeEvent>> keyMap, UpgradeEvent event, String specialSpKey) {
        // Creates the list the first time a key is used. For an existing list, put stores the same
        // list again. Example: on an empty map, adding e1 and then e2 under "k" gives {"k": [e1,
        // e2]}.
        List<UpgradeEvent> modelList = keyMap.get(specialSpKey);
        if (modelList == null) {
            modelList = new ArrayList<>();
        }
        modelList.add(event);
        keyMap.put(specialSpKey, modelList);
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * A null target is ignored. Eight fields are copied through the setters. The timestamp is not
     * copied, so the target keeps its own value.
     */
    public void copyTo(UpgradeEvent copyModel) {
        if (copyModel == null) {
            return;
        }
        copyModel.setAppId(getAppId());
        copyModel.setSessionId(getSessionId());
        copyModel.setDeviceId(getDeviceId());
        copyModel.setPayload(getPayload());
        copyModel.setAppVersion(getAppVersion());
        copyModel.setEventId(getEventId());
        copyModel.setUserId(getUserId());
        copyModel.setRegion(getRegion());
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

}
