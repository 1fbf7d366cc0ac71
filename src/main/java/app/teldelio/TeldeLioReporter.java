/*
 * Keeps at most one pending connect record and one pending link-failure record in static fields,
 * guarded by one lock. A create call starts a record and callers fill it through the getters. A
 * report call then serializes the record, hands it to CrossBrandBigDataReporter and clears it.
 */
package app.teldelio;

import app.elnedor.utils.CrossBrandBigDataReporter;
import app.elnedor.utils.CrossBrandBigDataUtils;
import app.elnedor.utils.ElneDorLog;

import org.json.JSONException;

public class TeldeLioReporter {

    private static ConnectDfxEntry connectEntry = null;

    private static LinkFailDfxEntry disconnectEntry = null;

    /**
     * One flag shared by both records. Reporting either record clears it, so the other is sent
     * only after another create call sets it again.
     */
    private static boolean hasPendingEntry;

    private static final Object lock = new Object();

    /**
     * Replaces any earlier connect record. It stamps both start times with the current time and
     * captures the bluetooth state, the wifi mode and the value from getSpecialDeviceType. The
     * connect end time is left to the caller; if it stays unset, connectTime reports 0.
     */
    public static ConnectDfxEntry createConnectEntry() {
        ElneDorLog.logInfo("LinkWithIOSReportHelper", "createConnectDfxEntry.");
        synchronized (lock) {
            connectEntry = new ConnectDfxEntry();
            connectEntry.setE2eStartTime(System.currentTimeMillis());
            connectEntry.setConnectStartTime(System.currentTimeMillis());
            connectEntry.setAccountLoggedIn(CrossBrandBigDataUtils.getSpecialDeviceType());
            connectEntry.setBtState(CrossBrandBigDataUtils.getBluetoothState());
            connectEntry.setWifiState(CrossBrandBigDataUtils.getWifiModeType());
            hasPendingEntry = true;
            return connectEntry;
        }
    }

    public static void createDisconnectEntry() {
        ElneDorLog.logInfo("LinkWithIOSReportHelper", "createDisconnectDfxEntry.");
        synchronized (lock) {
            disconnectEntry = new LinkFailDfxEntry();
            hasPendingEntry = true;
        }
    }

    /**
     * Returns null when no connect record exists, so callers need to check.
     */
    public static ConnectDfxEntry getConnectEntry() {
        synchronized (lock) {
            if (connectEntry == null)
                ElneDorLog.logWarn("LinkWithIOSReportHelper", "getConnectDfxEntry entry is empty");
            return connectEntry;
        }
    }

    /**
     * Never returns null: it creates an empty record when none exists, but does not set the
     * pending flag.
     */
    public static LinkFailDfxEntry getDisconnectEntry() {
        synchronized (lock) {
            if (disconnectEntry == null) {
                ElneDorLog.logWarn("LinkWithIOSReportHelper", "getDisconnectDfxEntry entry is empty");
                disconnectEntry = new LinkFailDfxEntry();
            }
            return disconnectEntry;
        }
    }

    /**
     * Stamps the end-to-end end time just before serializing. The record and flag are cleared even
     * when serialization fails, so that record is dropped, not retried.
     */
    public static void reportConnectFailed() {
        ElneDorLog.logInfo("LinkWithIOSReportHelper", "reportConnectFailed.");
        synchronized (lock) {
            if (connectEntry != null && hasPendingEntry) {
                try {
                    connectEntry.setE2eEndTime(System.currentTimeMillis());
                    CrossBrandBigDataReporter.reportIOSConnectFailedResult(connectEntry.toJson());
                } catch (JSONException jSONException) {
                    ElneDorLog.logError("LinkWithIOSReportHelper", "toConnectJSON error: " + jSONException.getMessage());
                }
                connectEntry = null;
                hasPendingEntry = false;
            } else {
                ElneDorLog.logWarn("LinkWithIOSReportHelper", "reportConnectFailed failed: " + hasPendingEntry + ", entry is null: " + ((connectEntry == null)));
            }
            return;
        }
    }

    /**
     * Sends the link-failure record only when it exists and the shared flag is set; both are
     * cleared afterwards.
     */
    public static void reportDisconnect() {
        ElneDorLog.logInfo("LinkWithIOSReportHelper", "reportDisconnect.");
        synchronized (lock) {
            if (disconnectEntry != null && hasPendingEntry) {
                try {
                    CrossBrandBigDataReporter.reportIOSDisconnectResult(disconnectEntry.toJson());
                } catch (JSONException jSONException) {
                    ElneDorLog.logError("LinkWithIOSReportHelper", "toDisconnectJSON error: " + jSONException.getMessage());
                }
                disconnectEntry = null;
                hasPendingEntry = false;
            } else {
                ElneDorLog.logWarn("LinkWithIOSReportHelper", "reportDisconnect failed: " + hasPendingEntry + ", entry is null: " + ((disconnectEntry == null)));
            }
            return;
        }
    }
}
