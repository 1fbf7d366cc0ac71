/*
 * Runs a singleton background watchdog that decides, every two minutes, whether the process may
 * garbage-collect and trim its memory. Other components report activity through the
 * mark...Busy/Idle and widget-service methods, which set volatile flags that are read on the
 * monitor's own HandlerThread. Each CHECK_MEMORY message runs evaluateMemoryState. A GC verdict
 * posts GC_FOR_MEMORY, which forces a collection, writes to the reclaim file and schedules the
 * next check; any other verdict just reschedules the check. RELEASE_MEMORY instead stops the
 * handler, releases sharing resources and kills the process.
 */
package com.hihonor.android.elnedor.common;

import app.link.LinkWithIosManager;

import android.content.Context;
import android.os.Debug;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.util.MemInfoReaderEx;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.elnedor.ui.hnsync.UiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class MemoryMonitor implements WeakHandler.MessageCallback {
    private static final String TAG = "MemoryMonitor";
    /**
     * Computed once at class load. When true, a background idle check skips the PSS measurement
     * and collects directly.
     */
    private static final boolean lowMemoryRom = isLowMemoryDevice();
    /**
     * Message codes handled by onMessage.
     */
    private static final int CHECK_MEMORY = 1;
    private static final int RELEASE_MEMORY = 2;
    private static final int GC_FOR_MEMORY = 3;
    /**
     * Verdicts returned by evaluateMemoryState and checkProcessMemory. NOT_GC_PROCESS only
     * reschedules a check; the other two both post GC_FOR_MEMORY and differ only in the
     * memoryReleased value they set.
     */
    private static final int NOT_GC_PROCESS = 0;
    private static final int GC_PROCESS = 1;
    private static final int CHECK_NEED_GC = 2;
    /**
     * Both are 120 s: the delay between checks, and how long after the last idle report a check
     * must wait before it may collect.
     */
    private static final long CHECK_INTERVAL_TIME = 120000L;
    private static final long SHARE_IDLE_INTERVAL_TIME = 120000L;
    /**
     * PSS thresholds compared with the getProcessPss result: 15360 or more yields GC_PROCESS, and
     * 8192 up to 15359 yields CHECK_NEED_GC.
     */
    private static final int PROCESS_MEMORY_TOO_HIGH_PSS = 15 * 1024;
    private static final int PROCESS_MEMORY_POSSIBLY_HIGH_PSS = 8 * 1024;
    private static final long KB_UNIT = 1 << 10;
    private static final long MB_UNIT = 1 << 20;
    private static final long GB_UNIT = 1 << 30;
    // 3 GB expressed in KB
    private static final long LOW_MEMORY_LIMIT_KB = 3 * MB_UNIT;
    private static final String HIBERNATE_FILE_PATH = "hiber_file";
    /**
     * Set after the first failed write to the reclaim file, so later GC passes skip the attempt.
     */
    private volatile boolean hibernateFileFailed = false;
    private WeakHandler handler;
    /**
     * These flags are volatile because the mark methods run on the callers' threads while
     * evaluateMemoryState reads them on the handler thread.
     */
    private volatile boolean memoryReleased = false;
    private volatile boolean elneDorBusy = false;
    private volatile boolean magicRingBusy = false;
    private volatile boolean hnSyncBusy = false;
    private volatile boolean widgetServiceAlive = false;
    /**
     * Stays 0 until an idle or widget-destroyed report arrives, so the first check is not held
     * back by the idle window.
     */
    private volatile long lastIdleTime = 0L;

    public static MemoryMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only a non-"cn" region with RAM at or under LOW_MEMORY_LIMIT_KB counts as low memory. An
     * unset region property defaults to "cn", so it is never low.
     */
    private static boolean isLowMemoryDevice() {
        String regionStr = SystemPropertiesEx.get("ro.product.locale.region", "cn");
        boolean isChinaRom = "cn".equalsIgnoreCase(regionStr);
        long memSizeKb = getTotalRamSize();
        ElneDorLog.detailLog(TAG, "isChinaRom", Boolean.valueOf(isChinaRom), "memSizeGb", memSizeKb);
        // Example: a 2 GB non-cn device gives 2097152 KB, which is <= 3145728, so it counts as low
        // memory; a 4 GB device gives 4194304 KB and does not.
        if (memSizeKb <= LOW_MEMORY_LIMIT_KB && !isChinaRom) {
            return true;
        }
        return false;
    }

    private static long getTotalRamSize() {
        // A configured size short-circuits the memory reading and is returned unchanged, with no
        // rounding.
        int configRamSize = SystemPropertiesEx.getInt("msc.config.ramSize", -1);
        if (configRamSize != -1) {
            ElneDorLog.detailLog(TAG, "configRamSize:", configRamSize);
            return configRamSize;
        } else {
            MemInfoReaderEx memInfoReader = new MemInfoReaderEx();
            memInfoReader.readMemInfo();
            long ramLong = memInfoReader.getTotalSize();
            ElneDorLog.detailLog(TAG, "ramLong :", ramLong);
            // Rounds the byte total up to a whole GB and returns it in KB, the unit of
            // LOW_MEMORY_LIMIT_KB. Example: 5.5 GB gives ramGB 5 and a nonzero remainder, so the
            // result is (5 + 1) * 1048576 = 6291456 KB. Exactly 4 GB has no remainder and becomes
            // 4294967296 / 1024 = 4194304 KB. A non-positive reading is returned as is.
            if (ramLong > 0) {
                long ramGB = ramLong / GB_UNIT;
                long mod = ramLong % GB_UNIT;
                if (mod == 0) {
                    ramLong = ramLong / KB_UNIT;
                } else {
                    ramLong = (ramGB + 1) * MB_UNIT;
                }
            }
            return ramLong;
        }
    }

    public void markMagicRingBusy() {
        this.magicRingBusy = true;
    }

    /**
     * Each idle report clears memoryReleased and restarts the 120 s idle window, so a check that
     * runs right after a share ends does not collect yet.
     */
    public void markMagicRingIdle() {
        this.magicRingBusy = false;
        this.memoryReleased = false;
        this.lastIdleTime = System.currentTimeMillis();
    }

    public void markElneDorBusy() {
        this.elneDorBusy = true;
    }

    public void markElneDorIdle() {
        this.elneDorBusy = false;
        this.memoryReleased = false;
        this.lastIdleTime = System.currentTimeMillis();
    }

    public void setInstantSharing(boolean instantSharingValue) {
        // Publishes the flag as the string "true" or "false" in a system property; no monitor
        // state changes.
        SystemPropertiesEx.set("instantshare.sending", String.valueOf(instantSharingValue));
    }

    public void markHnSyncBusy() {
        this.hnSyncBusy = true;
    }

    public void markHnSyncIdle() {
        this.hnSyncBusy = false;
        this.memoryReleased = false;
        this.lastIdleTime = System.currentTimeMillis();
    }

    public void markWidgetServiceAlive() {
        this.widgetServiceAlive = true;
    }

    /**
     * Unlike the other idle reports, this one leaves memoryReleased untouched. With the widget
     * gone, a background idle check collects without measuring PSS.
     */
    public void markWidgetServiceDestroyed() {
        this.widgetServiceAlive = false;
        this.lastIdleTime = System.currentTimeMillis();
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == CHECK_MEMORY) {
            int checkResult = evaluateMemoryState();
            // Both GC verdicts end the current CHECK_MEMORY chain here. The GC_FOR_MEMORY handler
            // schedules the next check, so the loop continues.
            if (checkResult == GC_PROCESS) {
                ElneDorLog.logWarn(TAG, "No need kill process, GC process to release memory");
                this.handler.sendEmptyMessage(GC_FOR_MEMORY);
                this.memoryReleased = true;
            } else if (checkResult == CHECK_NEED_GC) {
                ElneDorLog.logWarn(TAG, "Honor Share is idle now, GC process to release memory");
                this.handler.sendEmptyMessage(GC_FOR_MEMORY);
                this.memoryReleased = false;
            } else {
                this.handler.sendEmptyMessageDelayed(CHECK_MEMORY, CHECK_INTERVAL_TIME);
            }
        } else if (msg.what == RELEASE_MEMORY) {
            // The handler is quit first so that no queued check runs while resources are released
            // and the process is killed.
            this.handler.quit();
            ElneDorLog.logWarn(TAG, "release memory, killProcess.");
            CommTransUtils.releaseShareResources(ElneDorApplication.getAppContext());
            Process.killProcess(Process.myPid());
        } else if (msg.what == GC_FOR_MEMORY) {
            // The next check is scheduled before the collection and the reclaim write, so the loop
            // keeps going after them.
            this.handler.sendEmptyMessageDelayed(CHECK_MEMORY, CHECK_INTERVAL_TIME);
            Runtime.getRuntime().gc();
            cleanHibernateFile();
        } else {
            ElneDorLog.logError(TAG, "invalid message: " + msg.what);
        }
    }

    /**
     * Built once by InstanceHolder on the first getInstance call. It starts the dedicated thread
     * and queues the first check 120 s later.
     */
    private MemoryMonitor() {
        HandlerThread handlerThread = new HandlerThread("MemoryMonitor");
        handlerThread.start();
        // WeakHandler routes messages back to onMessage on the new thread's looper.
        this.handler = new WeakHandler(this, handlerThread.getLooper());
        this.handler.sendEmptyMessageDelayed(CHECK_MEMORY, CHECK_INTERVAL_TIME);
    }

    private void resetWifiMode() {
        Context context = ElneDorApplication.getAppContext();
        if (context == null) {
            ElneDorLog.logError(TAG, "context is null");
            return;
        }
        // Acts only when this process's user is the current user; otherwise the Wi-Fi mode is left
        // alone.
        if (UserHandleEx.getUserId(Process.myUid()) != ActivityManagerEx.getCurrentUser()) {
            ElneDorLog.logError(TAG, "resetWifiMode not currentUser");
            return;
        }
        int wifiMode = WifiManagerEx.getWifiMode(context);
        // Only mode 2 is switched back to 0; any other mode is left unchanged.
        if (wifiMode == 2) {
            WifiManagerEx.setWifiMode(context, 0);
            ElneDorLog.detailLog(TAG, "set wifi mode 0 ");
        }
    }

    /**
     * Checks run in priority order, and the first reason to wait wins. Any busy flag, an active
     * LinkWithIosManager connection, an idle report within the last 120 s, or the app being in the
     * foreground returns NOT_GC_PROCESS. Example: an idle report 90 s ago (90000 < 120000) defers
     * collection to a later check.
     */
    private int evaluateMemoryState() {
        String str;
        if (this.elneDorBusy) {
            str = "ElneDor is busy now";
        } else if (LinkWithIosManager.getInstance().isConnectedWithIos()) {
            str = "IOS is connected now";
        } else if (this.magicRingBusy) {
            str = "MagicRingShare is busy now";
        } else if (this.hnSyncBusy) {
            str = "HnSync is busy now";
        } else if (System.currentTimeMillis() - this.lastIdleTime < SHARE_IDLE_INTERVAL_TIME) {
            str = "ElneDor is idle shortly before, need to check again.";
        } else {
            if (!UiUtil.isAppInForeground(ElneDorApplication.getAppContext())) {
                // The Wi-Fi mode is reset on every background check that gets this far, before the
                // verdict is chosen.
                resetWifiMode();
                if (!this.widgetServiceAlive) {
                    ElneDorLog.logInfo(TAG, "Widget service is destroyed.");
                    return GC_PROCESS;
                } else if (lowMemoryRom) {
                    return GC_PROCESS;
                } else {
                    // Only a device whose widget service is alive and that is not low-memory
                    // reaches the PSS measurement.
                    return checkProcessMemory();
                }
            } else {
                str = "ElneDor is foreground now";
            }
        }
        ElneDorLog.detailLog(TAG, str);
        return NOT_GC_PROCESS;
    }

    /**
     * Measures this process's own PSS. A null or wrong-length result, or a RemoteException, counts
     * as no need to collect.
     */
    private int checkProcessMemory() {
        try {
            long[] piss = ActivityManagerEx.getProcessPss(new int[]{Process.myPid()});
            if (piss == null || piss.length != 1) {
                return NOT_GC_PROCESS;
            }
            // Example: 16000 is >= 15360, giving GC_PROCESS; 9000 lies between 8192 and 15359,
            // giving CHECK_NEED_GC; 5000 gives NOT_GC_PROCESS.
            if (piss[0] >= PROCESS_MEMORY_TOO_HIGH_PSS) {
                ElneDorLog.logWarn(TAG, "current memory " + piss[0] + " is exceed threshold!");
                return GC_PROCESS;
            } else if (piss[0] >= PROCESS_MEMORY_POSSIBLY_HIGH_PSS) {
                ElneDorLog.logWarn(TAG, "current memory " + piss[0] + " is exceed gc threshold!");
                return CHECK_NEED_GC;
            } else {
                return NOT_GC_PROCESS;
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "RemoteException occur while check memory use.");
            return NOT_GC_PROCESS;
        }
    }

    /**
     * Writes the bytes of HIBERNATE_FILE_PATH into /proc/self/reclaim, then logs the resulting
     * PSS.
     */
    private void cleanHibernateFile() {
        if (this.hibernateFileFailed) {
            return;
        }
        FileOutputStream outStream = null;
        try {
            File reclaimFile = new File("/proc/self/reclaim");
            outStream = new FileOutputStream(reclaimFile);
            outStream.write(HIBERNATE_FILE_PATH.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "doHibirnateFileClean fail.");
            // A failed open or write disables all later attempts; a failed close does not.
            this.hibernateFileFailed = true;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    ElneDorLog.logError(TAG, "doHibirnateFileClean close ostrim fail");
                }
            }
        }
        // Logged after both a successful and a failed write; only the early return skips it.
        ElneDorLog.logInfo(TAG, "after doHibirnateFileClean Pss = " + Debug.getPss());
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and exactly once, on first access through
     * getInstance.
     */
    private static final class InstanceHolder {
        private static final MemoryMonitor INSTANCE = new MemoryMonitor();

        private InstanceHolder() {
        }
    }

}
