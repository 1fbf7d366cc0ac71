package log;

import android.util.Log;

/**
 * Log lines of the display and build helpers; the flag says whether the line is printed.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg, boolean isPrint) {
        if (isPrint) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg, boolean isPrint) {
        if (isPrint) {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, boolean isPrint) {
        e(tag, msg, isPrint);
    }

    public static void info(String tag, String msg, boolean isPrint) {
        if (isPrint) {
            Log.i(tag, msg);
        }
    }
}
