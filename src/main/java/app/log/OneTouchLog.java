/*
 * Wraps android.util.Log, building one combined tag from a level marker and the caller's name in
 * the same format for all four levels. For example, info("Foo", m) logs m at info priority under
 * "[INFO][onetouchshare-Foo]".
 */
package app.log;

import android.util.Log;

public class OneTouchLog {

    /**
     * These markers appear only inside the tag; the actual log priority comes from the matching
     * Log method.
     */
    private static final String DEBUG_TAG = "[DEBUG]";

    private static final String ERROR_TAG = "[ERROR]";

    private static final String INFO_TAG = "[INFO]";

    private static final String WARN_TAG = "[WARN]";

    /**
     * The tag combines level and caller name: error("FileUtils", msg) logs under
     * "[ERROR][talrorel-FileUtils]". All four methods build their tags this way.
     */
    public static void debug(String functionName, String msg) {
        String realTag = String.format("%s[onetouchshare-%s]", DEBUG_TAG, functionName);

        Log.d(realTag, msg);
    }

    public static void error(String functionName, String msg) {
        String realTag = String.format("%s[onetouchshare-%s]", ERROR_TAG, functionName);

        Log.e(realTag, msg);
    }

    public static void info(String functionName, String msg) {
        String realTag = String.format("%s[onetouchshare-%s]", INFO_TAG, functionName);

        Log.i(realTag, msg);
    }

    public static void warn(String functionName, String msg) {
        String realTag = String.format("%s[onetouchshare-%s]", WARN_TAG, functionName);

        Log.w(realTag, msg);
    }
}
