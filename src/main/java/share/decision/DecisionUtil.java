/*
 * Sends one share or tips event per binding through a share service client. bindService stores the
 * action and application context in static fields and starts binding; the callback's onConnect
 * then chooses an event from the stored action, sends it and unbinds. While a client is held,
 * further bindService calls return early, so one action is in flight at a time.
 */
package share.decision;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.ShareUtils;

import app.service.ShareServiceClient;
import app.service.ServiceCallback;

import java.util.HashMap;
import java.util.Map;

import app.elnedor.utils.ElneDorLog;

public final class DecisionUtil {
    private static String action;

    private static Context context;

    private static ShareServiceClient service;

    private static ServiceCallback callback = new ServiceCallback() {
        @Override
        public void onConnect() {
            ElneDorLog.detailLog("DecisionUtil", "service connected.");
            Map<String, Object> info = new HashMap<>(16);
            // "goto" and "more" are reported as dialog user operations with the action as op. Any
            // other action is sent as a file share event, except the without-HonorShare action,
            // which is sent with an empty payload.
            if (!"goto".equals(action) && !"more".equals(action)) {
                if ("com.hihonor.share.intent.action.ShareWithoutHonorShare".equals(action)) {
                    ElneDorLog.detailLog("DecisionUtil", "without HonorShare",
                            sendAction("com.hihonor.share.intent.action.ShareWithoutHonorShare"));
                } else {
                    info.put("type", action);
                    boolean result = sendEvent("com.hihonor.share.intent.action.FileShareWithHonorShare", info);
                    ElneDorLog.detailLog("DecisionUtil", "with HonorShare", result);
                    // Tips status changes only when sendEvent handed the event to a live client.
                    if (result) {
                        ShareUtils.updateRecTipsStatus(context, action);
                    }
                }
            } else {
                info.put("feature_id", "SF-10044641_f001");
                info.put("type", "dlg");
                info.put("op", action);
                sendEvent("com.hihonor.tips.intent.action.UE_DATA_USER_OPERATION", info);
                ElneDorLog.detailLog("DecisionUtil", " info: ", info.toString());
            }
            // Clearing action and service here lets the next bindService call proceed.
            unbindService();
        }

        @Override
        public void onDisconnect() {
            service = null;
            ElneDorLog.detailLog("DecisionUtil", "service disconnect.");
        }
    };

    public static void bindService(Context context, String actionId) {
        if (TextUtils.isEmpty(actionId)) {
            ElneDorLog.logError("DecisionUtil", "bindService type is empty, return");
            return;
        }
        // A non-null service means a binding is still pending or active, so the new action is
        // dropped rather than overwriting the stored one.
        if (context == null || service != null) {
            ElneDorLog.detailLog("DecisionUtil", "service already exist");
            return;
        }
        action = actionId;
        DecisionUtil.context = context.getApplicationContext();
        service = new ShareServiceClient(context);
        service.bind(callback);
    }

    private static boolean sendAction(String action) {
        return sendEvent(action, null);
    }

    private static boolean sendEvent(String action, Map<String, Object> event) {
        if (service == null) {
            return false;
        }
        // A fresh map is always passed, so a null event still sends an empty map.
        Map<String, Object> info = new HashMap<>(16);
        if (event != null) {
            info.putAll(event);
        }
        service.executeEvent(action, null, info, null);
        return true;
    }

    private static void unbindService() {
        if (context == null) {
            return;
        }
        ElneDorLog.detailLog("DecisionUtil", "unbindService.");
        action = null;
        service.unbind();
        service = null;
    }
}
