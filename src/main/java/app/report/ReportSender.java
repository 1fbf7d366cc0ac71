package app.report;

import android.util.Log;

/**
 * Fault reports of the session layer (open failures and timeouts), written to the log.
 */
public class ReportSender {
    private static final String TAG = "ReportSender";

    public static void send(int result, int stage, SessionReport report) {
        Log.w(TAG, "session report result=" + result + " stage=" + stage + " " + report);
    }

    public static void reportOpenTimeout(String sessionName, long costMillis, int flags, String reportId) {
        Log.w(TAG, "open timeout session=" + sessionName + " cost=" + costMillis + "ms flags=" + flags
            + " id=" + reportId);
    }
}
