package app.error;

import android.util.Log;

/**
 * The nearby module's last error code: set where an open or a send fails, read back by the session
 * API to report why.
 */
public class ErrorCodeReporter {
    private static final String TAG = "ErrorCodeReporter";

    private static volatile int lastError = 0;

    public static void setLastError(int errorCode) {
        lastError = errorCode;
    }

    public static int getLastError() {
        return lastError;
    }

    public static void resetLastError() {
        lastError = 0;
    }

    public static void report(int errorCode) {
        setLastError(errorCode);
        Log.e(TAG, "error code " + errorCode);
    }
}
