/*
 * Builds one text line per touch id from the public record methods, each step adding an event name
 * with its offset in milliseconds from that id's first recorded event. The two maps hold that line
 * and that start time, and both are changed only under the instance's lock. recordFinish, or a
 * direct call to onTouchTaskFinish, removes both entries and writes the line to the one-touch log,
 * so a later event for the same id starts a new line at offset 0.
 */
package record;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import app.log.OneTouchLog;
import app.share.ShareData;

import java.util.HashMap;
import java.util.Map;

/**
 * Record of each one-touch task, by touch id: its events with the milliseconds since the touch.
 * A finished task's record is written to the log and dropped.
 */
public class TouchRecordHelper {
    private static final String TAG = "TouchRecordHelper";
    private static volatile TouchRecordHelper instance;

    /**
     * Text built so far for each touch id; it always starts with "touch <id>:".
     */
    private final Map<Integer, StringBuilder> records = new HashMap<>();
    /**
     * Elapsed-realtime time of each id's first event, the zero point for its offsets.
     */
    private final Map<Integer, Long> starts = new HashMap<>();

    private TouchRecordHelper() {
    }

    /**
     * Double-checked creation: the volatile field lets threads that skip the lock still see a
     * fully built instance.
     */
    public static TouchRecordHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TouchRecordHelper.class) {
                if (instance == null) {
                    instance = new TouchRecordHelper();
                }
            }
        }
        return instance;
    }

    private synchronized void record(int touchId, String event) {
        long now = SystemClock.elapsedRealtime();
        Long start = starts.get(touchId);
        if (start == null) {
            starts.put(touchId, now);
            start = now;
        }
        StringBuilder record = records.get(touchId);
        if (record == null) {
            record = new StringBuilder("touch " + touchId + ":");
            records.put(touchId, record);
        }
        record.append(' ').append(event).append('@').append(now - start);
    }

    public void recordTouchEvent(int touchId, int triggerType, boolean isSender) {
        record(touchId, (isSender ? "send" : "receive") + "Touch(" + triggerType + ")");
    }

    public void recordDeviceFound(int touchId, Bundle device, boolean hasShareIntent) {
        // A null device is logged as 0 keys; otherwise the bundle's key count is logged.
        record(touchId, "deviceFound(" + (device == null ? 0 : device.size()) + "," + hasShareIntent + ")");
    }

    public void recordShareData(int touchId, ShareData data) {
        // A null data object is logged as type -1.
        record(touchId, "data(" + (data == null ? -1 : data.getType()) + ")");
    }

    public void recordConnected(int touchId) {
        record(touchId, "connected");
    }

    public void recordStartSend(int touchId) {
        record(touchId, "startSend");
    }

    public void recordStartReceive(int touchId, Bundle device, String sessionId) {
        record(touchId, "startReceive");
    }

    public void recordProgress(int touchId, int progress) {
        record(touchId, "progress(" + progress + ")");
    }

    public void recordFailure(int touchId, int errCode) {
        record(touchId, "failure(" + errCode + ")");
    }

    public void recordFinish(int touchId) {
        record(touchId, "finish");
        onTouchTaskFinish(touchId);
    }

    /**
     * An id with no record (never seen, or already finished) logs nothing.
     */
    public synchronized void onTouchTaskFinish(int touchId) {
        StringBuilder record = records.remove(touchId);
        starts.remove(touchId);
        if (record != null) {
            OneTouchLog.info(TAG, record.toString());
        }
    }
}
