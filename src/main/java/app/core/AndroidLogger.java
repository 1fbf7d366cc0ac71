/*
 * Sends each message to the Android system log at a priority chosen from its level, then hands the
 * original string to the next sink in the chain, if one is set.
 */
package app.core;

import android.util.Log;

/**
 * 使用安卓系统中log来输出日志
 *
 */
public final class AndroidLogger extends LogSink {
    private AndroidLogger() {
    }

    public static LogSink create() {
        return new AndroidLogger();
    }

    @Override
    public void log(String message, int level, String tag, String originalString) {
        // A null message skips both the system log and the next sink.
        if (message == null) {
            return;
        }

        switch (level) {
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            default:
                Log.i(tag, message);
                break;
        }

        /**
         * 使用原始字符串的LogSink
         */
        LogSink originalSink = this.nextSink;

        if (originalSink != null) {
            // The next sink gets a null message and level 0, so it receives only the tag and the
            // original string.
            originalSink.log(null, 0, tag, originalString);
        }
    }
}
