package com.hihonor.android.elnedor.hnsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.elnedor.utils.ElneDorLog;

/**
 * This class handles the sync timeout functionality.
 *
 */
public class SyncTimeoutManager {
    private boolean timeoutActive = false;

    // Time at which the alarm fires, in System.currentTimeMillis() terms
    private long alarmTime = 0;

    private Intent alarmIntent;

    private static volatile SyncTimeoutManager instance;

    /**
     * Disable default constructor.
     */
    private SyncTimeoutManager() {
    }

    /**
     * Returns instance of SyncTimeoutManager class.
     *
     * @return instance of SyncTimeoutManager class.
     */
    public static SyncTimeoutManager getInstance() {
        if (instance == null) {
            synchronized (SyncTimeoutManager.class) {
                if (instance == null) {
                    instance = new SyncTimeoutManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels the pending discoverability timeout alarm.
     */
    public synchronized void cancelDiscoverableAlarm(Context context) {
        if (context == null || !timeoutActive) {
            ElneDorLog.h("SyncTimeout", "not doing timeout");
            return;
        }
        ElneDorLog.d("SyncTimeout","cancelDiscoverableAlarm(): Enter");
        if (alarmIntent != null) {
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                Object systemService = context.getSystemService(Context.ALARM_SERVICE);
                if (systemService == null || !(systemService instanceof AlarmManager)) {
                    ElneDorLog.e("SyncTimeout", "alarmManager == null in cancelDiscoverableAlarm, return");
                    return;
                }
                AlarmManager alarmManager = (AlarmManager) systemService;
                alarmManager.cancel(pendingIntent);
            }
        }
        timeoutActive = false;

        //  Invoke timeout stop broadcast event
        Intent intent = new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_STOP_TIMEOUT");
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(context);
        localBroadcastHelper.sendBroadcast(intent);

        HnSyncUtil.hideNotificationResource();
    }

    public synchronized long getRemainingTime() {
        return alarmTime - System.currentTimeMillis();
    }

    /**
     *  Get elapsed time since starting timeout.
     *  If timeout is inactive, value is undefined.
     *
     *  @return Elapsed time since starting timeout (in milliseconds).
     *
     */
    public synchronized long getElapsedTime() {
        return System.currentTimeMillis() - alarmTime + 600000L;
    }

    /**
     * Returns the activity state of the timeout handler.
     *
     * @return true if the timeout is active.
     */
    public synchronized boolean isTimeoutActive() {
        return timeoutActive;
    }

    /**
     *  Schedules the discoverability timeout alarm (10 minutes).
     *
     * @param context Application context
     */
    public synchronized void setDiscoverableAlarm(Context context) {
        if (context == null) {
            return;
        }
        //  Store the time at which the alarm fires
        alarmTime = System.currentTimeMillis()
                + 600000L;

        ElneDorLog.d("SyncTimeout", "setDiscoverableAlarm(): alarmTime = ", alarmTime);

        if (alarmIntent == null) {
            alarmIntent = new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS");
            alarmIntent.putExtra("share_mode", 0);
            alarmIntent.putExtra("share_mode_only", -2);
            alarmIntent.putExtra("close_hwsync_by_timeout", true);
            alarmIntent.setPackage(context.getPackageName());
        }
        PendingIntent pendingIntent = PendingIntent.getService(context,
                0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        if (systemService == null || !(systemService instanceof AlarmManager)) {
            ElneDorLog.e("SyncTimeout", "alarmManager == null in cancelDiscoverableAlarm, return");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) systemService;
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            ElneDorLog.d("SyncTimeout", "setDiscoverableAlarm(): cancel prev alarm");
        }
        pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setExact(0, alarmTime, pendingIntent);
        timeoutActive = true;

        //  Invoke timeout start broadcast event
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_START_TIMEOUT");
        localBroadcastHelper.sendBroadcast(intent);
        HnSyncUtil.updateNotification(getRemainingTime() + 10*1000);
    }

    /**
     * Ensure that discoverability timeout is active
     * @param context Application context
     */
    public synchronized void ensureDiscoverableAlarm(Context context) {
        if(!timeoutActive) {
            setDiscoverableAlarm(context);
        }
    }
}
