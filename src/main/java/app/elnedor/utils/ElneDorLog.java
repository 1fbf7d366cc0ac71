/*
 * Routes every log line through android.util.Log under the single tag "ElneDor", prefixing the
 * caller's tag, so logInfo("Foo", "bar") writes "Foo:bar". Info, warn and error output is
 * unconditional. debugLog is gated by the ro.logsystem.usertype property, and detailLog by flags
 * read reflectively from Log when the class loads. The short and long aliases such as d, b, i, h,
 * w, l and e only forward to these core methods, and varargs messages are joined in a per-thread
 * reusable StringBuilder.
 */
package app.elnedor.utils;

import android.util.Log;

import com.hihonor.android.os.SystemPropertiesEx;

import java.lang.reflect.Field;

public class ElneDorLog {
    private static boolean hwInfoEnabled;
    private static boolean detailLogEnabled;
    private static boolean moduleDebugEnabled;
    /**
     * One 256-char builder per thread, so joinArgs never shares a buffer across threads and does
     * not allocate a new builder per call.
     */
    private static final ThreadLocal<StringBuilder> builderCache = ThreadLocal.withInitial(() -> createBuilder());
    private static final String userType = SystemPropertiesEx.get("ro.logsystem.usertype");
    private static final String LOG_TAG = "ElneDor";
    /**
     * True only for user types "3" or "5", computed once at class load.
     */
    private static final boolean debugLogEnabled = "3".equals(userType) || "5".equals(userType);
    /**
     * detailLog writes at info level exactly when debug logging is enabled, and at debug level
     * otherwise.
     */
    private static final boolean useInfoLevel = debugLogEnabled;

    /**
     * Reads the HWModuleLog and HWINFO static fields of Log by reflection. Where the platform
     * lacks them, NoSuchFieldException is caught, both flags stay false, and detailLog prints
     * nothing.
     */
    private static void initLogFlags() {
        try {
            Field logField = Log.class.getField("HWModuleLog");
            Field logField2 = Log.class.getField("HWINFO");
            hwInfoEnabled = logField2.getBoolean(null);
            // Must be set before the next line, because isModuleLoggable reads it.
            moduleDebugEnabled = logField.getBoolean(null);
            // Detail logging turns on if HWINFO is set, or if module logging is set and the
            // "ElneDor" tag is loggable at INFO.
            hwInfoEnabled = hwInfoEnabled || isModuleLoggable();
            detailLogEnabled = hwInfoEnabled;
            detailLog(LOG_TAG, "detailLog:", detailLogEnabled, "moduleDebug:", moduleDebugEnabled);
        } catch (IllegalArgumentException e) {
            logError(LOG_TAG, "error:getLogField--IllegalArgumentException" + e.getMessage());
        } catch (IllegalAccessException e) {
            logError(LOG_TAG, "error:getLogField--IllegalAccessException" + e.getMessage());
        } catch (NoSuchFieldException e) {
            logError(LOG_TAG, "error:getLogField--NoSuchFieldException" + e.getMessage());
        }
    }

    private static boolean isModuleLoggable() {
        return moduleDebugEnabled && Log.isLoggable(LOG_TAG, Log.INFO);
    }

    public static void logInfo(String tag, String log) {
        Log.i(LOG_TAG, tag + ":" + log);
    }

    public static void logWarn(String tag, String log) {
        Log.w(LOG_TAG, tag + ":" + log);
    }

    public static void debugLog(String tag, Object... args) {
        if (debugLogEnabled) {
            Log.d(LOG_TAG, tag + ":" + joinArgs(args));
        }
    }

    public static void logError(String tag, String log) {
        Log.e(LOG_TAG, tag + ":" + log);
    }

    public static void logErrorWithThrowable(String tag, String log, Throwable e) {
        Log.e(LOG_TAG, tag + ":" + log, e);
    }

    /**
     * Prefixes each argument with a space, so ("a", 1) gives " a 1"; no arguments or a null array
     * give "NULL".
     */
    private static String joinArgs(Object... args) {
        if (args == null || args.length == 0) {
            return "NULL";
        }
        StringBuilder builder = getCachedBuilder();
        for (Object obj : args) {
            builder.append(" ");
            builder.append(obj);
        }
        return builder.toString();
    }

    private static StringBuilder getCachedBuilder() {
        StringBuilder builder = builderCache.get();
        // Clearing is required because the builder is reused; toString copies the content into a
        // new String, so the reset cannot change strings already returned.
        builder.setLength(0);
        return builder;
    }

    public static void detailLog(String tag, Object... args) {
        if (detailLogEnabled) {
            if (useInfoLevel) {
                Log.i(LOG_TAG, tag + ":" + joinArgs(args));
            } else {
                Log.d(LOG_TAG, tag + ":" + joinArgs(args));
            }
        }
    }

    public static void d(String tag, Object... args) {
        debugLog(tag, args);
    }

    public static void debug(String tag, Object... args) {
        debugLog(tag, args);
    }

    public static void b(String tag, Object... args) {
        detailLog(tag, args);
    }

    public static void i(String tag, String log) {
        logInfo(tag, log);
    }

    public static void info(String tag, String log) {
        logInfo(tag, log);
    }

    public static void h(String tag, String log) {
        logInfo(tag, log);
    }

    public static void w(String tag, String log) {
        logWarn(tag, log);
    }

    public static void warn(String tag, String log) {
        logWarn(tag, log);
    }

    public static void l(String tag, String log) {
        logWarn(tag, log);
    }

    public static void e(String tag, String log) {
        logError(tag, log);
    }

    public static void error(String tag, String log) {
        logError(tag, log);
    }

    public static void e(String tag, String log, Throwable e) {
        logErrorWithThrowable(tag, log, e);
    }

    private static StringBuilder createBuilder() {
        return new StringBuilder(256);
    }

    static {
        // Runs after every static field above is initialised; it has to stay after builderCache
        // and useInfoLevel, because initLogFlags itself calls detailLog.
        initLogFlags();
    }

    /**
     * Appends the code after the message, so ("Foo", "fail", 3) writes "Foo:fail code: 3" at warn
     * level.
     */
    public static void warnWithCode(String tag, String log, int code) {
        logWarn(tag, log + " code: " + code);
    }
}
