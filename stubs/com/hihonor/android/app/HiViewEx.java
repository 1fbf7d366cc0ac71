package com.hihonor.android.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's event-report service (big-data events). An event is its id and a JSON
 * body; report() writes it to the log under the tag "HiView".
 */
public class HiViewEx {
    private final int eventId;
    private final JSONObject body;

    private HiViewEx(int eventId, JSONObject body) {
        this.eventId = eventId;
        this.body = body;
    }

    public static HiViewEx byJson(int eventId, JSONObject body) {
        return new HiViewEx(eventId, body == null ? new JSONObject() : body);
    }

    public static HiViewEx byJson(int eventId, String body) {
        try {
            return byJson(eventId, body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            Log.w("HiView", "event " + eventId + ": bad body " + body);
            return byJson(eventId, new JSONObject());
        }
    }

    public HiViewEx putAppInfo(Context context) {
        try {
            body.put("PNAMEID", context.getPackageName());
            body.put("PVERSIONID", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            Log.w("HiView", "event " + eventId + ": no app info");
        }
        return this;
    }

    public static void report(HiViewEx event) {
        Log.i("HiView", event.eventId + " " + event.body);
    }
}
