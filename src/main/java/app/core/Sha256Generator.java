package app.core;

import app.elnedor.utils.ElneDorLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates a SHA-256 hash from the device ID, the event ID and the current timestamp.
 *
 */
public abstract class Sha256Generator {
    private static final String TAG = "Generator";

    /**
     * Get the real sha256 value to point out some certain event.
     *
     * @param deviceId device ID
     * @param eventId pointed event ID
     * @param hashCallback receives the timestamp and the hash
     */

    public static void generateHash(String deviceId, String eventId, HashCallback hashCallback)
        throws NoSuchAlgorithmException {
        // Fails before any work if SHA-256 is unavailable.
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long timestamp = System.currentTimeMillis();
        // There is no separator, so "dev" + "ev" + 5 gives "devev5", the same as "de" + "vev" + 5.
        // Null IDs become "null".
        String sourceStr = deviceId + eventId + timestamp;
        try {
            byte[] hashBytes = hash.digest(sourceStr.getBytes("UTF-8"));
            // The timestamp is passed along so the caller can rebuild the input. With no callback
            // the hash is discarded.
            if (hashCallback != null) {
                hashCallback.onHashGenerated(timestamp, hashBytes);
            }
        } catch (UnsupportedEncodingException ue) {
            ElneDorLog.warn(TAG, "getHmac(): UnsupportedEncodingException: Exception when writing the log file.");
        }
    }

    public interface HashCallback {
        void onHashGenerated(long timestamp, byte[] hash);
    }
}
