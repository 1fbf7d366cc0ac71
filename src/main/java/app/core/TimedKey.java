/*
 * Holds a key with an expiry and a timestamp. isValid requires a non-empty key, an expiry above
 * zero and a timestamp of zero or more. The two-argument constructor leaves the timestamp at 0, so
 * new TimedKey("k", 5) is valid while an expiry of 0 is not.
 */
package app.core;

import android.text.TextUtils;

public class TimedKey {
    private String key;

    private long expiry;

    private long timestamp = 0;

    public TimedKey(String key, long expiry) {
        this.key = key;
        this.expiry = expiry;
    }

    public TimedKey(String key, long expiry, long timestamp) {
        this.key = key;
        this.expiry = expiry;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiry() {
        return expiry;
    }

    public boolean isValid() {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return expiry > 0 && timestamp >= 0;
    }
}
