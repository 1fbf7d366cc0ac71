/*
 * Wraps android.util.Log so that varargs message pieces are joined into one string and logged at a
 * fixed level. A method logs when debugEnabled is set. Otherwise it logs when Log.isLoggable
 * allows the shared "LogUtil" tag at the level the method passes, so the caller's tag never
 * affects the check.
 */
package app.util;

import android.util.Log;

public class LogHelper {
    private static boolean debugEnabled = true;

    /**
     * Pieces are concatenated with no separator. A null array gives an empty string, while a null
     * element is appended as the text "null".
     */
    private static String join(String... strings) {
        if (strings == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Every method here logs whenever debugEnabled is true, except infoIf with a false condition;
     * the Log.isLoggable check only matters once it is false.
     */
    public static void debug(String tag, String... msgs) {
        if ((debugEnabled || Log.isLoggable("LogUtil", 3))) {
            Log.d(tag, join(msgs));
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if ((debugEnabled || Log.isLoggable("LogUtil", 2))) {
            Log.e(tag, join(msg), tr);
        }
    }

    /**
     * Sends the single message through the varargs logError, so it gets the level 6 isLoggable
     * check rather than the level 2 check of the three-argument overload.
     */
    public static void error(String tag, String msg) { logError(tag, msg); }

    public static void logError(String tag, String... msgs) {
        if ((debugEnabled || Log.isLoggable("LogUtil", 6))) {
            Log.e(tag, join(msgs));
        }
    }

    public static void info(String tag, String... msgs) {
        infoIf(true, tag, msgs);
    }

    public static void infoIf(boolean condition, String tag, String... msgs) {
        if (condition && (debugEnabled || Log.isLoggable("LogUtil", 4))) {
            Log.i(tag, join(msgs));
        }
    }

    public static void verbose(String tag, String... msgs) {
        if ((debugEnabled || Log.isLoggable("LogUtil", 2))) {
            Log.v(tag, join(msgs));
        }
    }

    public static void warn(String tag, String... msgs) {
        if ((debugEnabled || Log.isLoggable("LogUtil", 5))) {
            Log.w(tag, join(msgs));
        }
    }
}
