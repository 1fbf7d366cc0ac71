package app.core;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's event recorder: nothing is sent anywhere; once init() has been given
 * a context, each event is written to the log under "EventRecorder", and before that it is dropped.
 */
public final class EventRecorder {
    private static final EventRecorder INSTANCE = new EventRecorder();

    private volatile Context context;

    private EventRecorder() {
    }

    public static EventRecorder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    private void record(String what) {
        if (context == null) {
            Log.w("EventRecorder", "not initialised, dropped: " + what);
            return;
        }
        Log.i("EventRecorder", what);
    }

    public void onEvent(String eventId, int version, String category, LinkedHashMap<String, String> events) {
        record("event " + eventId + " v" + version + " " + category + " " + events);
    }

    public void onEventWithDetails(String eventId, int version, String category, LinkedHashMap<String, String> events,
        Map<String, String> extras, Map<String, String> fields) {
        record("event " + eventId + " v" + version + " " + category + " " + events + " extras=" + extras
            + " fields=" + fields);
    }

    public void onEventWithFlag(String eventId, int version, String category, LinkedHashMap<String, String> events,
        boolean displaySession) {
        record("event " + eventId + " v" + version + " " + category + " " + events + " session=" + displaySession);
    }

    public void onEventWithSwitch(String eventId, int version, boolean immediate) {
        record("event " + eventId + " v" + version + " immediate=" + immediate);
    }

    public void onSessionStart(String packageName, Context context) {
        record("session start " + packageName);
    }

    public void onEventWithType(String packageName, Context context, int type, String country) {
        record("event of " + packageName + " type " + type + " country " + country);
    }

    public void onEventWithIds(String eventId, String level, String mode) {
        record("event " + eventId + " level " + level + " mode " + mode);
    }

    public void onEventWithMap(String eventId, Context context, LinkedHashMap<String, String> events) {
        record("event " + eventId + " " + events);
    }

    public void onEventWithTag(String eventId, String tag, LinkedHashMap<String, String> events) {
        record("event " + eventId + " tag " + tag + " " + events);
    }

    public void onEventWithCustomData(String eventId, int version, String tag, LinkedHashMap<String, String> events,
        Map<String, String> extras, Map<String, String> fields) {
        record("event " + eventId + " v" + version + " tag " + tag + " " + events + " extras=" + extras
            + " fields=" + fields);
    }

    public void onSessionEnd(String packageName, Context context) {
        record("session end " + packageName);
    }

    public void onEventWithContext(String eventId, Context context, LinkedHashMap<String, String> events) {
        record("event " + eventId + " " + events);
    }

    public void onEventWithLabel(String eventId, String label, LinkedHashMap<String, String> events) {
        record("event " + eventId + " label " + label + " " + events);
    }
}
