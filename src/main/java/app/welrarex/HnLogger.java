/*
 * Wraps android.util.Log with level gates read from system properties. Debug output needs
 * hn.uikit.debuggable set to "1". Info output needs ro.debuggable set to "1" or
 * ro.logsystem.usertype set to "3" or "5". Errors and warnings are always written. The properties
 * are read through ReflectUtils on SystemPropertiesEx once, at class load, so later changes are
 * not seen by a running process. Every message gets a level and version prefix.
 */
package app.welrarex;

import android.text.TextUtils;
import android.util.Log;

import reflect.ReflectUtils;

public class HnLogger {
    /**
     * Only the exact string "1" enables debug output; any other result, including the "0" default,
     * leaves it off.
     */
    private static final boolean isDebuggable =
            "1".equals(ReflectUtils.invokeMethod(null, "get", new Class[]{String.class, String.class}, new Object[]{"hn.uikit.debuggable", "0"}, "com.hihonor.android.os.SystemPropertiesEx"));

    // Info logs are written on debuggable builds or for the log user types 3 and 5
    private static final boolean isInfoEnabled = "1".equals(
            ReflectUtils.invokeMethod(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.debuggable", "0"}, "com.hihonor.android.os.SystemPropertiesEx"))
            || "3".equals(ReflectUtils.invokeMethod(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.logsystem.usertype", "1"}, "com.hihonor.android.os.SystemPropertiesEx"))
            || "5".equals(ReflectUtils.invokeMethod(null, "get", new Class[]{String.class, String.class}, new Object[]{"ro.logsystem.usertype", "1"}, "com.hihonor.android.os.SystemPropertiesEx"));

    // File name, without extension, of the code that called the logger
    private static String getCallerTag() {
        String callerTag = "";
        // Frame 0 is this method and frame 1 is debugFromCaller or warningFromCaller, so frame 2
        // is their caller. Calling getCallerTag from any other depth tags the wrong frame.
        // Example: MainActivity.java becomes MainActivity.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        if (elements != null && elements.length > 2 && elements[2] != null) {
            String fileName = elements[2].getFileName();
            if (TextUtils.isEmpty(fileName)) {
                return callerTag;
            }
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                return fileName.substring(0, index);
            }
            return fileName;
        }
        return callerTag;
    }

    public static void debug(String tag, String msg) {
        if (!isDebuggable) {
            return;
        }
        Log.d(tag, "Debug HnLogger_10.0.0.167 : " + msg, null);
    }
    public static void debugFromCaller(String msg) {
        debug(getCallerTag(), msg);
    }
    public static void error(String tag, String msg) {
        // Passes a null throwable, so no stack trace follows the error line.
        errorWithThrowable(tag, msg, null);
    }
    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        Log.e(tag, "Error HnLogger_10.0.0.167 : " + msg, throwable);
    }
    public static void info(String tag, String msg) {
        if (!isInfoEnabled) {
            return;
        }
        Log.i(tag, "Info HnLogger_10.0.0.167 : " + msg, null);
    }
    public static boolean isDebugEnabled() {
        return isDebuggable;
    }
    public static void warningFromCaller(String msg) {
        warning(getCallerTag(), msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, "Warning HnLogger_10.0.0.167 : " + msg, null);
    }
}
