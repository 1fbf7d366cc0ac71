/*
 * An IntentService that takes the "op" string extra (for example "goto" from the recommendation
 * dialog) and hands it, together with this service, to DecisionUtil.bindService. The work runs on
 * the IntentService worker thread, one intent at a time.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.IntentService;
import android.content.Intent;

import com.hihonor.android.elnedor.common.IntentUtils;

import share.decision.DecisionUtil;
import app.elnedor.utils.ElneDorLog;

/**
 * HnSyncTipsReportService
 *
 */
public class HnSyncTipsReportService extends IntentService {
    public HnSyncTipsReportService() {
        super("HnSyncTipsReportService");
        ElneDorLog.detailLog("HnSyncTipsReportService", "HnSyncTipsReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so bindService is never called without an op.
        if (intent == null) {
            return;
        }
        ElneDorLog.logWarn("HnSyncTipsReportService", "onHandleIntent ");
        String op = IntentUtils.getStringExtra(intent, "op");
        DecisionUtil.bindService(this, op);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ElneDorLog.detailLog("HnSyncTipsReportService", "onStartCommand");
        // Delegates to IntentService, which queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
