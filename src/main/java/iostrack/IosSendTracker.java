package iostrack;

import app.elnedor.utils.ElneDorLog;

/**
 * Notes in the log when a send to an iPhone starts, that is when the link is ready (status 1000).
 */
public final class IosSendTracker {
    private static long sendStartTime = -1L;

    private IosSendTracker() {
    }

    public static synchronized void markSendStart() {
        sendStartTime = System.currentTimeMillis();
        ElneDorLog.logInfo("IosSendTracker", "send to iOS started at " + sendStartTime);
    }
}
