/*
 * Gives the app one shared handle for starting and stopping the Samba server and for changing its
 * discovery name and user info. Each change is saved through HnSyncUtil and then posted as a
 * message to a WifiSyncStateMachine. Start and stop reset the shared lock state, post their
 * message, then block for up to 2500 ms until that state is marked notified, and read the outcome
 * from getApplied. A failed start or stop posts message 14 to the state machine. The discoverable
 * alarm is set only after a successful start and is cancelled after every stop.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.DataReport;

public class SambaServerManager {
    private static SambaServerManager instance = null;
    public Context context;
    /**
     * Shared with HnSyncUtil.keepAliveState; it is both the monitor being waited on and the holder
     * of the notified flag and the applied result.
     */
    private final HnSyncUtil.KeepAliveState lock;
    private WifiSyncStateMachine syncService;
    /**
     * Set only by startSambaServer and stopSambaServer from their results; it is never read back
     * from the server itself.
     */
    private boolean serverRunning = false;

    /**
     * Waits until the lock reports notified, against a deadline fixed once at 2500 ms after entry,
     * so spurious wakeups or interrupts only shorten later waits: woken at 1000 ms without notice,
     * it waits the remaining 1500. Returns false on timeout, else the applied value.
     */
    private boolean waitForResult() {
        boolean result;
        // calculate the max wait time
        long maxTime = 2500L + SystemClock.uptimeMillis();
        synchronized (lock) {
            while (!lock.getNotified()) {
                long waitTime = maxTime - SystemClock.uptimeMillis();
                if (waitTime <= 0) {
                    ElneDorLog.logWarn("SyncAdapter", "wait timeout!");
                    return false;
                }
                try {
                    lock.wait(waitTime);
                } catch (InterruptedException exp) {
                    ElneDorLog.logWarn("SyncAdapter", exp.getLocalizedMessage());
                }
            }
            result = lock.getApplied();
        }
        return result;
    }

    private SambaServerManager(Context context) {
        lock = HnSyncUtil.keepAliveState;
        this.context = context.getApplicationContext();
        HnSyncUtil.setContext(this.context);
        syncService = WifiSyncStateMachine.getOrCreateInstance(this.context);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static SambaServerManager getInstance(Context context) {
        synchronized (SambaServerManager.class) {
            if (instance == null) {
                instance = new SambaServerManager(context);
            }
        }
        return instance;
    }

    public String getDiscoveryName() {
        ElneDorLog.detailLog("SyncAdapter", "get SambaServer discovery name");
        return HnSyncUtil.getBasicInfo().name;
    }

    public boolean isServerRunning() {
        return serverRunning;
    }

    public LinkDirectory2 getUserInfo() {
        ElneDorLog.logInfo("SyncAdapter", "get UserInfo");
        return HnSyncUtil.getUserInfo();
    }

    public void releaseSync() {
        syncService.requestReset();
    }

    /**
     * Always returns true; the name is saved first, then sent under the key "name" with what 9,
     * without waiting for the state machine.
     */
    public boolean setDiscoveryName(String name) {
        ElneDorLog.logInfo("SyncAdapter", "set SambaServer discovery name");
        HnSyncUtil.setBasicInfo(null, name);

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        msg.setData(bundle);
        msg.what = 9;
        syncService.sendMessage(msg);
        return true;
    }

    public boolean setUserInfo(LinkDirectory2 userInfo) {
        ElneDorLog.logInfo("SyncAdapter", "set SambaServer user info");
        if (userInfo == null) {
            return false;
        }

        HnSyncUtil.setBasicInfo(userInfo, null);

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("name", userInfo.getName());
        bundle.putString("password", userInfo.getPath());
        msg.setData(bundle);
        msg.what = 8;
        syncService.sendMessage(msg);
        return true;
    }

    public boolean startSambaServer() {
        ElneDorLog.detailLog("SyncAdapter", "startSambaServer() send OPEN_SAMBA_SERVER");
        boolean result = false;
        // Reset and send run while holding the lock, and the wait loop checks the flag before each
        // wait, so a notification recorded before the wait begins is not lost.
        synchronized (lock) {
            lock.reset();
            syncService.sendEmptyMessage(1);
            result = waitForResult();
        }
        ElneDorLog.detailLog("SyncAdapter", "startSambaServer.result = ", result);
        if (!result) {
            WifiSyncStateMachine.peekInstance().sendEmptyMessage(14);
            DataReport.reportOpenElneDorFailed(1);
        } else {
            SyncTimeoutManager.getInstance().ensureDiscoverableAlarm(context);
        }
        serverRunning = result;
        return result;
    }

    public boolean stopSambaServer() {
        boolean result = false;

        synchronized (lock) {
            lock.reset();
            syncService.sendEmptyMessage(4);
            result = waitForResult();
        }
        ElneDorLog.detailLog("SyncAdapter", "stopSamba result", result);
        if (!result) {
            WifiSyncStateMachine.peekInstance().sendEmptyMessage(14);
        }
        SyncTimeoutManager.getInstance().cancelDiscoverableAlarm(context);
        // A successful stop marks the server not running; a failed one leaves it marked running.
        serverRunning = !result;
        return result;
    }
}
