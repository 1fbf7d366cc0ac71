package com.hihonor.controlcenter_aar;

import android.content.Context;
import android.util.Log;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.ConflictionResult;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device control center's client library. A business registers its ids and callback
 * with init(); the control center (the host) sends it commands through call() and keeps the services
 * running on this and on the connected devices (run()); the business's replies to a command, known by
 * the command's timestamp, are written to the log.
 */
public class DccAarApi {
    private static final String TAG = "DccAar";
    private static final Map<String, ControlCenterCallBack> BUSINESSES = new ConcurrentHashMap<>();
    private static final Map<Long, CallBusinessCmd> PENDING = new ConcurrentHashMap<>();
    private static final List<ServiceInfo> RUNNING = new CopyOnWriteArrayList<>();

    public static int init(Context context, String[] businessIds, ControlCenterCallBack callBack) {
        if (businessIds == null || businessIds.length == 0 || callBack == null) {
            return -1;
        }
        for (String id : businessIds) {
            BUSINESSES.put(id, callBack);
        }
        return 0;
    }

    public static int unInit(Context context) {
        BUSINESSES.clear();
        return 0;
    }

    public static void replySuccessResult(long requestId, String businessId) {
        reply(requestId, businessId, "success");
    }

    public static void replyFailResult(long requestId, String businessId, int errCode, String errType, String errMsg,
            int type, String response) {
        reply(requestId, businessId, "fail " + errCode + " " + errType + " " + errMsg + " " + type + " " + response);
    }

    /** True where a command with this request id waited for the reply. */
    public static boolean replyFailResult(long requestId, String businessId, int errType, int errCode, String errMsg) {
        return reply(requestId, businessId, "fail " + errType + " " + errCode + " " + errMsg);
    }

    private static boolean reply(long requestId, String businessId, String result) {
        Log.i(TAG, "reply " + requestId + " " + businessId + ": " + result);
        return PENDING.remove(requestId) != null;
    }

    public static List<ServiceInfo> queryRunningServiceInfo(Context context, boolean isLocal, List<String> deviceIds) {
        List<ServiceInfo> found = new ArrayList<>();
        for (ServiceInfo info : RUNNING) {
            if (info.isLocal() == isLocal && (deviceIds == null || deviceIds.contains(info.getDeviceUdid()))) {
                found.add(info);
            }
        }
        return found;
    }

    /** The services already running on either device that a new business would conflict with. */
    public static Set<ConflictionResult> checkConflictServiceInfo(Context context, String remoteDeviceId,
            String localDeviceId, String businessId, int connectType) {
        Set<ConflictionResult> conflicts = new HashSet<>();
        for (ServiceInfo info : RUNNING) {
            boolean onDevice = info.getDeviceUdid().equals(remoteDeviceId) || info.getDeviceUdid().equals(localDeviceId);
            if (onDevice && !info.getBusinessId().equals(businessId)) {
                conflicts.add(new ConflictionResult(info.getDeviceName(), info.getBusinessName(), info.getDeviceUdid()));
            }
        }
        return conflicts;
    }

    /** The control center sends a command to the business it names (the host's part). */
    public static boolean call(CallBusinessCmd cmd) {
        ControlCenterCallBack callBack = BUSINESSES.get(cmd.getLocalBusinessId());
        if (callBack == null || !callBack.checkBeforeOperation(cmd)) {
            return false;
        }
        PENDING.put(cmd.getTimestamp(), cmd);
        return callBack.operate(cmd);
    }

    /** A service starts running on a device (the host's part). */
    public static void run(ServiceInfo info) {
        RUNNING.add(info);
    }
}
