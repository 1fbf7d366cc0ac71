/*
 * Handles the sharing timeout alarm. It marks ShareLifeManager as timed out once, then resets the
 * nearby pull if the user has turned discoverability off, or otherwise resets or hides
 * discoverability depending on ElneDorConstants.honorShareEnabled.
 */
package com.hihonor.android.elnedor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;

import app.elnedor.utils.ElneDorLog;

/**
 * time out processing
 */
public class TimeoutAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            ElneDorLog.logError("TimeoutAlarmReceiver", "onReceive onAlarm, context is null");
            return;
        }
        // Repeat alarms are ignored while the timed-out flag is set, so the rest of this method
        // runs once until setTimedOut(false) is called.
        if (ShareLifeManager.getInstance().isTimedOut()) {
            ElneDorLog.logError("TimeoutAlarmReceiver", "onReceive onAlarm, mIsTimeout is true,return");
            return;
        }
        ElneDorLog.logInfo("TimeoutAlarmReceiver", "onReceive");
        // The flag is set before the switch check, so the switch-off path below also counts as
        // timed out.
        ShareLifeManager.getInstance().setTimedOut(true);
        // HONOR shared switch is off
        if (!SwitcherService.isDiscoverableByUser(context)) {
            ElneDorLog.logWarn("TimeoutAlarmReceiver", "onReceive Switch is closed,return");
            ShareLifeManager.getInstance().resetNearbyPull();
            return;
        }
        if (ElneDorConstants.honorShareEnabled) {
            UiUtil.resetDiscoverable(context);
        } else {
            UiUtil.hideDiscoverable(context);
        }
    }
}
