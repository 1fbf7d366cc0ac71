package app.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's event upload: nothing leaves the device; upload() writes each event
 * of the batch to the log under "EventUploader".
 */
public class EventUploader {
    private final String spKey;
    private final UpgradeEvent[] events;
    private final String appId;
    private final Map<String, String> extra;
    private final boolean diffPrivacy;

    public EventUploader(Context context, String spKey, UpgradeEvent[] events, String appId, String label,
        Map<String, String> extra, boolean diffPrivacy) {
        this.spKey = spKey;
        this.events = events;
        this.appId = appId;
        this.extra = extra;
        this.diffPrivacy = diffPrivacy;
    }

    public void upload() {
        for (UpgradeEvent event : events) {
            Log.i("EventUploader", "event " + event.getEventId() + " of " + appId + "/" + spKey + " at "
                + event.getTimestamp() + ": " + event.getPayload() + " extra=" + extra + " diffPrivacy=" + diffPrivacy);
        }
    }
}
