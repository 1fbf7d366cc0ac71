/*
 * Runs the HnSync file-sharing mode as a started service. Each start request is posted to a
 * private HandlerThread, whose handler reads the current sharing mode from SwitcherService and
 * applies it through updateStatus when ElneDorConstants.hwSyncEnabled is set. Mode 1 starts the
 * Samba server and records the mode in the global "honorshare_mode" setting. Any other mode stops
 * the server, records that mode and stops the service. A local-broadcast receiver forces mode 0 on
 * a new Wi-Fi connection or an inactivity shutdown, and onDestroy releases the Samba sync, resets
 * the mode pref and connected-device count, and quits the worker looper.
 */
package com.hihonor.android.elnedor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.elnedor.hnsync.HnSyncUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.elnedor.utils.ElneDorLog;

public class HnsyncService extends Service {
    /**
     * Static, so every instance shares it. It serializes Samba start and stop, because
     * updateStatus runs both on the worker thread and, from modeReceiver, on the main thread where
     * local broadcasts are delivered.
     */
    private static final Object SETTINGS_LOCK = new Object();

    private Context context;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Both fields are assigned in onCreate and read in onStart and onDestroy; volatile makes those
     * assignments visible across threads.
     */
    private volatile MessageHandler handler;
    private volatile Looper looper;

    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() { //lint !e665
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null) {
                return;
            }
            action = intent.getAction();
            if ("com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI".equals(action)) {
                ElneDorLog.detailLog("HnsyncService", "CONNECT_NEW_WIFI");
                // Called directly in onReceive rather than through handler, so mode 0 is applied
                // on the delivering thread; it stops the server and ends with stopSelf.
                if (ElneDorConstants.hwSyncEnabled) {
                    updateStatus(0);
                }
            } else if ("com.hihonor.instantshare.action.LOCAL_ACTION_INACTIVE_SHUTDOWN".equals(action)) {
                ElneDorLog.detailLog("HnsyncService", "INACTIVE_SHUTDOWN");
                if (ElneDorConstants.hwSyncEnabled) {
                    updateStatus(0);
                }
            } else {
                ElneDorLog.detailLog("HnsyncService", "Invalid action");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        ElneDorLog.detailLog("HnsyncService", "onCreate");
        super.onCreate();
        // 启动一个工作线程
        HandlerThread thread = new HandlerThread("HnsyncService");
        thread.start();
        looper = thread.getLooper();
        handler = new MessageHandler(looper);
        context = getApplicationContext();
        ShareLifeManager.getInstance().setHnsyncServiceAlive();
        // PowerKit is reached through HnSyncUtil's context, which no one may have set yet when this service starts.
        HnSyncUtil.setContext(context);
        HnSyncUtil.initPowerKit();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        ElneDorLog.detailLog("HnsyncService", "onStartCommand");
        onStart(intent, startId);
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ElneDorLog.detailLog("HnsyncService", "onDestroy");
        SambaServerManager.getInstance(context).releaseSync();
        SwitcherService.setModePref(0);
        ShareUtils.putDeviceConnectedCount(getApplicationContext(), 0);
        if (localBroadcastManager != null) {
            try {
                localBroadcastManager.unregisterReceiver(modeReceiver);
            } catch (IllegalArgumentException e) {
                ElneDorLog.logError("HnsyncService", "unregisterReceiver mLocalBroadcastManager error :" + " IllegalArgument");
            } catch (Exception e) {
                ElneDorLog.logError("HnsyncService", "unregisterReceiver mLocalBroadcastManager error");
            }
        }
        // Ends the worker thread; Looper.quit drops messages still queued, so a start request not
        // yet handled is never processed.
        looper.quit();
        ShareLifeManager.getInstance().setHnsyncServiceDestroyed();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The Intent is handled later on the worker thread, so the sharing mode is read from
        // SwitcherService when the message runs, not when the start arrives.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI");
        filter.addAction("com.hihonor.instantshare.action.LOCAL_ACTION_INACTIVE_SHUTDOWN");
        localBroadcastManager.registerReceiver(modeReceiver, filter);
    }

    private void handleIntent(Intent intent) {
        // Only the presence of the Intent matters; its action and extras are not read.
        if (intent == null) {
            ElneDorLog.logWarn("HnsyncService", "onHandleIntent intent is null");
            return;
        }
        updateStatus(SwitcherService.getSharingMode());
    }

    private void putModeValue(int mode) {
        Settings.Global.putInt(context.getContentResolver(), "honorshare_mode", mode);
        ElneDorLog.logInfo("HnsyncService", "putModeValue:" + mode);
    }

    private boolean startSambaServer() {
        synchronized (SETTINGS_LOCK) {
            // Busy is marked before the start attempt; only stopSambaServer marks HnSync idle
            // again.
            MemoryMonitor.getInstance().markHnSyncBusy();
            boolean isStartSuccess = SambaServerManager.getInstance(context).startSambaServer();
            if (!isStartSuccess) {
                ElneDorLog.logWarn("HnsyncService", "Start samba server failed!");
            }
            return isStartSuccess;
        }
    }

    private void stopSambaServer() {
        synchronized (SETTINGS_LOCK) {
            SambaServerManager.getInstance(context).stopSambaServer();
            SwitcherService.setModePref(0);
            MemoryMonitor.getInstance().markHnSyncIdle();
        }
    }

    /**
     * Example: modeValue 1 with a failed start writes 0 and keeps the service running; modeValue 1
     * with success writes 1; modeValue 0, or any value other than 1, stops the server, writes that
     * value and calls stopSelf. When hwSyncEnabled is false nothing is written and the service
     * keeps running.
     */
    private void updateStatus(int modeValue) {
        boolean stopSelf = false;
        boolean isPutEnable = true;
        ElneDorLog.detailLog("HnsyncService", "update status is " + modeValue);
        if (ElneDorConstants.hwSyncEnabled) {
            if (modeValue == 1) {
                boolean startSambaServerResult = startSambaServer();
                if (!startSambaServerResult) {
                    isPutEnable = false;
                    putModeValue(0);
                }
            } else {
                stopSambaServer();
                stopSelf = true;
            }
            if (isPutEnable) {
                putModeValue(modeValue);
            }
        }
        if (stopSelf) {
            // stopSelf without a startId stops the service regardless of later start requests,
            // which leads to onDestroy.
            stopSelf();
        }
    }

    /**
     * Bound to the HandlerThread's looper, so handleIntent and its Samba calls run off the main
     * thread, one message at a time.
     */
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj);
        }
    }
}
