package app.log;

import android.util.Log;

/**
 * Error lines of the HTTP response wrapper, with the exception that caused them.
 */
public final class Logger {
    private Logger() {
    }

    public static void logError(String msg, Throwable throwable) {
        Log.e("Logger", msg, throwable);
    }
}
