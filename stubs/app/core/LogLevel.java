package app.core;

import android.util.Log;

/**
 * Stand-in for the analytics SDK's log-level names: the one-letter label of an android.util.Log level,
 * or the number itself for a level Log doesn't name.
 */
public final class LogLevel {
    private LogLevel() {
    }

    public static String toLabel(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return String.valueOf(level);
        }
    }
}
