package com.hihonor.android.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stand-in for the vendor's status-bar capsule ("smart island") data that a notification carries.
 * It holds what the app sets; toString() gives it as JSON, the form in which the notification keeps it.
 */
public class CapsuleData {
    private final JSONObject data = new JSONObject();

    public void setStatusBarTemplate(String template) {
        put(data, "statusBarTemplate", template);
    }

    public void setIcon(String icon, String darkIcon) {
        put(data, "icon", icon);
        put(data, "darkIcon", darkIcon);
    }

    public void setBrandColor(int color) {
        put(data, "brandColor", color);
    }

    public void setMainContent(String[] content) {
        put(data, "mainContent", content == null ? null : new JSONArray(Arrays.asList(content)));
    }

    public void setExtraData(ExtraData extraData) {
        put(data, "extraData", extraData == null ? null : extraData.data);
    }

    @Override
    public String toString() {
        return data.toString();
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public static class ExtraData {
        private final JSONObject data = new JSONObject();

        public void setStatusBarData(StatusBarData statusBarData) {
            put(data, "statusBarData", statusBarData == null ? null : statusBarData.data);
        }
    }

    public static class StatusBarData {
        private final JSONObject data = new JSONObject();

        public void setIcon2(String icon, String darkIcon) {
            put(data, "icon2", icon);
            put(data, "darkIcon2", darkIcon);
        }

        public void setDynamicCardShowFlag(int flag) {
            put(data, "dynamicCardShowFlag", flag);
        }
    }
}
