/*
 * Sends analytics events through HiViewEx: each public method turns its arguments into a payload,
 * either a JSONObject or a hand-formatted brace string, and reports it under a fixed or offset
 * event ID. Most reports attach app info from the shared static appContext, which setAppContext
 * can replace and which the account, Wi-Fi and third-party-share lookups also read. Many payloads
 * mix caller values with state read at call time: the account login flag from JaldaTixGetter, the
 * Wi-Fi mode, whether Bluetooth is enabled, and the local device characteristic from DeviceUtils.
 * Methods that build a JSONObject catch JSONException and only log it, so a failed build sends
 * nothing. The two DFX reports use event IDs outside the 9919100xx range and attach no app info,
 * and reportFileCirculResult also replies to DccAarApi after reporting.
 */
package app.elnedor.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.controlcenter_aar.DccAarApi;
import com.hihonor.nearbysdk.NearbyDevice;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jaldatix.JaldaTixGetter;
import app.filetrans.TransferFilesInfo;

/**
 * 数据打点上报工具类
 *
 */
public class DataReport {
    /**
     * Application context shared by every report, the application's own until setAppContext
     * receives another. Reports read it for app info and for the account and Wi-Fi lookups.
     */
    private static Context appContext = ElneDorApplication.getAppContext();

    /**
     * 上报 nearby 版本信息
     *
     * @param minVersion 最小 nearby 版本
     * @param target 接收端 nearby 版本
     */
    public static void reportNearbyVersion(int minVersion, int target) {
        ElneDorLog.detailLog("DataReport","min nearby version is", minVersion,"receiver nearby version is", target);
        JSONObject object = new JSONObject();
        try {
            object.put("current", minVersion);
            object.put("target", target);
            // The event carries both versions as numbers under the keys current and target, built
            // as a JSONObject rather than a formatted string.
            HiViewEx.report(HiViewEx.byJson(991910045, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "put value to json cause error");
        }
    }

    /**
     * 上报点击动作
     *
     * @param action 点击动作
     */
    public static void reportClickAction(String action) {
        // A null or empty action sends nothing; only the error log is written.
        if (TextUtils.isEmpty(action)) {
            ElneDorLog.logError("DataReport","click action is empty");
            return;
        }
        ElneDorLog.detailLog("DataReport","click action is", action);
        // The payload is a String.format result with the action inserted unquoted, so action
        // "open" becomes {action:open}.
        HiViewEx.report(
                HiViewEx.byJson(991910041, String.format(Locale.ENGLISH, "{action:%s}", action))
                        .putAppInfo(appContext));
    }

    /**
     * 上报Drag信息
     *
     * @param startXPercent 开始拖拽点的位置百分比
     * @param startIsRight 开始位置是否记为右侧
     * @param endXPercent 停止位置的位置百分比
     * @param endIsRight 停止位置是否记为右侧
     */
    public static void reportDragInfo(
            float startXPercent, boolean startIsRight, float endXPercent, boolean endIsRight) {
        // Each side is encoded by formatDragPosition; start (0.25, false) and end (0.75, true)
        // give L25 and R75, so the payload is {start:L25,end:R75}.
        String start = formatDragPosition(startXPercent, startIsRight);
        String end = formatDragPosition(endXPercent, endIsRight);
        String infoString = String.format(Locale.ENGLISH, "{start:%s,end:%s}", start, end);
        ElneDorLog.detailLog("DataReport","Drag info is", infoString);
        HiViewEx.report(HiViewEx.byJson(991910042, infoString).putAppInfo(appContext));
    }

    /**
     * 上报Wi-Fi状态变更
     *
     * @param message 消息
     */
    public static void reportWifiStateChange(String message) {
        // Like reportClickAction, null or empty input reports nothing and only logs.
        if (TextUtils.isEmpty(message)) {
            ElneDorLog.logError("DataReport","reportWifiStateChange action is empty");
            return;
        }
        ElneDorLog.detailLog("DataReport","reportWifiStateChange ", message);
        HiViewEx.report(
                HiViewEx.byJson(991910043, String.format(Locale.ENGLISH, "{action:%s}", message))
                        .putAppInfo(appContext));
    }

    /**
     * Encodes one drag position as a side letter followed by the percentage as a whole number.
     */
    private static String formatDragPosition(float xPercent, boolean isRight) {
        // The cast truncates toward zero instead of rounding, so 0.999 becomes 99 and 0.5 becomes
        // 50; the letter is R when isRight is true, otherwise L.
        int x = (int) (xPercent * 100);
        return isRight ? String.format(Locale.ENGLISH, "R%d", x)
                : String.format(Locale.ENGLISH, "L%d", x);
    }

    /**
     * 上报伴随Wi-Fi的开关动作
     *
     * @param action 开关动作
     */
    public static void reportSwitchWithWifi(int action) {
        ElneDorLog.detailLog("DataReport","reportSwitch with wifi", action);
        // The int is formatted with %d, so action 1 gives {action:1}.
        HiViewEx.report(HiViewEx.byJson(991910040, String.format(Locale.ENGLISH, "{action:%d}", action))
                .putAppInfo(appContext));
    }

    /**
     * 上报取消连接时间
     *
     * @param time 取消时间
     * @param deviceType 设备类型
     */
    public static void reportCancelSendTime(long time, int deviceType) {
        ElneDorLog.detailLog("DataReport", "reportCancelSendTime:", time);
        JSONObject object = new JSONObject();
        try {
            // The duration goes in as a long; deviceType is the caller's value and no local device
            // information is added here.
            object.put("connectCancelTime", time);
            object.put("deviceType", deviceType);
            HiViewEx.report(HiViewEx.byJson(991910039, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 上报连接时长
     *
     * @param time 连接时长
     * @param deviceType 设备类型
     */
    public static void reportConnectionTime(long time, int deviceType) {
        ElneDorLog.detailLog("DataReport", "reportConnectionTime:", time);
        JSONObject object = new JSONObject();
        try {
            object.put("connectionTime", time);
            object.put("deviceType", deviceType);
            // deviceType is the caller's value, while deviceTypeSend is read from DeviceUtils at
            // report time.
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            HiViewEx.report(HiViewEx.byJson(991910033, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 上报设备连接结果及设备个数
     *
     * @param result 结果
     * @param count 设备个数
     */
    public static void reportDeviceConnectionResult(int result, int count) {
        ElneDorLog.detailLog("DataReport", "reportDeviceConnectionResult", result, count);
        // Both values are formatted as integers, so result 0 and count 2 give
        // {action:0,deviceNum:2}.
        HiViewEx.report(HiViewEx.byJson(991910016,
                String.format(Locale.ENGLISH, "{action:%d,deviceNum:%d}", result, count))
                .putAppInfo(appContext));
    }

    /**
     * 上报搜索得到设备所用的时间
     *
     * @param discoveryTime 时间
     */
    public static void reportDiscoveryDuration(long discoveryTime) {
        // The log line does not include the duration; only the payload {duration:N} carries it.
        ElneDorLog.detailLog("DataReport", "reportDiscoveryDuration");
        HiViewEx.report(HiViewEx.byJson(991910048,
                String.format(Locale.ENGLISH, "{duration:%d}", discoveryTime)).putAppInfo(appContext));
    }

    /**
     * 上报打开HwShare失败
     *
     * @param shareCode 分享模式
     */
    public static void reportOpenElneDorFailed(int shareCode) {
        ElneDorLog.detailLog("DataReport", "reportFailedToOpenElneDor", shareCode);
        HiViewEx.report(HiViewEx.byJson(991910018,
                String.format(Locale.ENGLISH, "{shareMode:%d}", shareCode)).putAppInfo(appContext));
    }

    /**
     * 上报首次连接时长
     *
     * @param connectionTime 首次连接时长
     */
    public static void reportFirstConnectionTime(String connectionTime) {
        ElneDorLog.detailLog("DataReport", "reportFirstConnectionTime");
        // The string is concatenated as given with no empty check, so "1200" gives
        // {first_conn_time:1200} and a null argument gives {first_conn_time:null}.
        HiViewEx.report(HiViewEx.byJson(991910019, "{first_conn_time:" + connectionTime + "}")
                .putAppInfo(appContext));
    }

    /**
     * 上报用户打开开关得HnSync结果
     *
     * @param onOff 开关状态
     */
    public static void reportHnSyncSwitchDiscoverable(int onOff) {
        ElneDorLog.detailLog("DataReport", "reportHnSyncSwitchDiscoverable", onOff);
        HiViewEx.report(HiViewEx.byJson(991910015, String.format(Locale.ENGLISH, "{action:%d}", onOff))
                .putAppInfo(appContext));
    }

    /**
     * 上报获取HwId信息
     *
     * @param action 操作类型
     */
    public static void reportJaldaTixResult(int action) {
        ElneDorLog.detailLog("DataReport", "reportGetJaldaTixResult", action);
        HiViewEx.report(HiViewEx.byJson(991910017, String.format(Locale.ENGLISH, "{action:%d}", action))
                .putAppInfo(appContext));
    }

    /**
     * 设置应用上下文
     *
     * @param applicationContext 上下文信息
     */
    public static void setAppContext(Context applicationContext) {
        // A null argument leaves the current appContext in place, so later reports keep using it.
        if (applicationContext == null) {
            ElneDorLog.logError("DataReport", "Input param context is null.");
            return;
        }
        // Stores getApplicationContext() of the argument rather than the argument itself, and
        // every later report reads this shared value.
        appContext = applicationContext.getApplicationContext();
    }

    private static int getBluetoothState() {
        // Reports 1 when the default Bluetooth adapter is enabled and 0 otherwise, read fresh on
        // each call.
        return BluetoothAdapter.getDefaultAdapter().isEnabled() ? 1 : 0;
    }

    private static int getWifiState() {
        // Passes on the mode WifiManagerEx gives for appContext without interpreting it.
        return WifiManagerEx.getWifiMode(appContext);
    }

    /**
     * 获取APPID
     *
     * @param packageName 包名
     * @return APPID
     */
    private static String getAppId(String packageName) {
        // The value stays empty whatever packageName is, and a null appContext only adds an error
        // log without changing the result.
        String appId = "";
        if (appContext == null) {
            ElneDorLog.logError("DataReport", "Get app id failed, sApplicationContext is null.");
        }
        return appId;
    }

    /**
     * 上报消息事件
     *
     * @param msgId 事件ID偏移
     */
    public static void reportMsg(int msgId) {
        ElneDorLog.detailLog("DataReport", "reportMsg", msgId);
        // The event ID is the offset plus 991910000, so msgId 5 reports event 991910005, with an
        // empty payload string.
        HiViewEx.report(HiViewEx.byJson(msgId + 991910000, "")
                .putAppInfo(appContext));
    }

    /**
     * 上报了解更多事件
     *
     * @param buttonId 事件ID偏移
     */
    public static void reportLearnMore(int buttonId) {
        ElneDorLog.detailLog("DataReport", "reportLearnMore", buttonId);
        JSONObject object = new JSONObject();
        try {
            // The login flag is reduced to 1 or 0 from JaldaTixGetter for the current appContext.
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            // foundDevice comes from DeviceUtils.getDeviceType() and deviceTypeSend from
            // getDeviceCharacteristic(), two separate lookups.
            object.put("foundDevice", DeviceUtils.getDeviceType());
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            // Uses the same offset scheme as reportMsg, so buttonId 5 reports event 991910005.
            HiViewEx.report(HiViewEx.byJson(buttonId + 991910000, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "reportLearnMore JSONException");
        }
    }

    /**
     * 上报HwShare开关
     *
     * @param action 开关状态
     */
    public static void reportSwitch(int action) {
        ElneDorLog.detailLog("DataReport", "reportSwitch", action);
        JSONObject object = new JSONObject();
        try {
            object.put("action", action);
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            // Wi-Fi and Bluetooth states are sampled at the moment of reporting, not when the
            // switch changed.
            object.put("wifiState", getWifiState());
            object.put("bluetoothState", getBluetoothState());
            HiViewEx.report(HiViewEx.byJson(991910001, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "reportSwitchDiscoverable JSONException");
        }
    }

    /**
     * 上报三方应用通过Intent发起的分享
     *
     * @param apiName 分享接口名
     * @param ext 扩展信息，仅多文件分享时上报
     */
    public static void reportThirdShare(String apiName, int ext) {
        // An empty name stops before any task lookup.
        if (TextUtils.isEmpty(apiName)) {
            ElneDorLog.logError("DataReport", "reportThirdShare apiName is empty");
            return;
        }
        // Only the three intent share names pass; any other value reports nothing.
        if (!"SHARE_TEXT_VIA_INTENT".equals(apiName) && !"SHARE_FILE_VIA_INTENT".equals(apiName)
                && !"SHARE_FILES_VIA_INTENT".equals(apiName)) {
            ElneDorLog.logError("DataReport", "reportThirdShare apiName is invalid");
            return;
        }
        Context context = appContext;
        if (context == null) {
            ElneDorLog.logError("DataReport", "reportThirdShare sApplicationContext is null");
            return;
        }
        // "activity" is the value of Context.ACTIVITY_SERVICE; the instanceof check also rejects a
        // null service.
        Object systemService = context.getSystemService("activity");
        if (!(systemService instanceof ActivityManager)) {
            ElneDorLog.logError("DataReport", "reportThirdShare get activity service failed");
            return;
        }
        ActivityManager manager = (ActivityManager) systemService;
        List<ActivityManager.RunningTaskInfo> list = null;
        try {
            // Asks for at most two running tasks; a SecurityException leaves list null, which
            // reaches the final "get task info failed" log.
            list = manager.getRunningTasks(2);
        } catch (SecurityException e) {
            ElneDorLog.logError("DataReport", "reportThirdShare happened security exception");
        }
        // Exactly two tasks are needed; with fewer, nothing is reported and only the final error
        // is logged.
        if (list != null && list.size() == 2) {
            // 第二个任务为发起分享的应用
            ActivityManager.RunningTaskInfo info = list.get(1);
            if (info == null) {
                ElneDorLog.logError("DataReport", "get running task info failed");
                return;
            }
            ComponentName topActivity = info.topActivity;
            if (topActivity == null) {
                ElneDorLog.logError("DataReport", "get topActivity failed");
                return;
            }
            String packageName = topActivity.getPackageName();
            JSONObject object = new JSONObject();
            try {
                object.put("package", packageName);
                // app_id comes from getAppId, which returns an empty string.
                object.put("app_id", getAppId(packageName));
                object.put("service", "sharekit");
                // Service and version are fixed literals here, unlike reportRecvKitShare, which
                // takes the version from the sender.
                object.put("version", "1.0.1.300");
                object.put("api_name", apiName);
                // ext is included only for multi-file shares, so SHARE_FILE_VIA_INTENT with ext 3
                // sends no ext key.
                if ("SHARE_FILES_VIA_INTENT".equals(apiName)) {
                    object.put("ext", ext);
                }
                ElneDorLog.detailLog("DataReport", "repot third share activity started:", object.toString());
                // Event 991919999 is shared with reportRecvKitShare; the api_name value tells the
                // two apart.
                HiViewEx.report(HiViewEx.byJson(991919999, object).putAppInfo(appContext));
            } catch (JSONException e) {
                ElneDorLog.logError("DataReport", "reportThirdShare failed");
            }
            // Returning here keeps the final error log for the case where the task list was
            // unavailable.
            return;
        }
        ElneDorLog.logError("DataReport", "get task info failed");
    }

    /**
     * 上报用户开始发送消息
     *
     * @param fileNum 文件数量
     * @param fileSize 文件大小
     * @param deviceType 设备类型
     * @param sendType 发送类型
     */
    public static void reportStartSend(int fileNum, long fileSize, int deviceType, int sendType) {
        // Only the file count is logged; size and types appear only in the payload.
        ElneDorLog.detailLog("DataReport", "reportStartSend:", fileNum);
        JSONObject object = new JSONObject();
        try {
            object.put("sendFileNum", fileNum);
            object.put("sendFileSize", fileSize);
            object.put("sendType", sendType);
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            // The local device goes in deviceTypeSend and the caller's deviceType in
            // deviceTypeRcv.
            object.put("deviceTypeRcv", deviceType);
            HiViewEx.report(HiViewEx.byJson(991910008, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 上报用户发送成功
     *
     * @param sendType 发送类型
     * @param fileSize 文件大小
     * @param fileNum 文件数量
     * @param sendTime 发送时长
     * @param deviceType 设备类型
     */
    public static void reportSendSuccess(
            int sendType, long fileSize, long fileNum, long sendTime, int deviceType) {
        ElneDorLog.detailLog("DataReport", "reportSendSuccess:", fileNum);
        JSONObject object = new JSONObject();
        try {
            // The success payload carries the same fields as reportSendFail except sendTime in
            // place of errorCode, under event 991910034 instead of 991910035.
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            object.put("deviceTypeRcv", deviceType);
            object.put("sendType", sendType);
            object.put("sendTime", sendTime);
            object.put("sendFileSize", fileSize);
            object.put("sendFileNum", fileNum);
            object.put("wifiState", getWifiState());
            object.put("bluetoothState", getBluetoothState());
            HiViewEx.report(HiViewEx.byJson(991910034, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 发送失败信息统计
     *
     * @param errorCode 错误码
     * @param deviceType 设备类型
     * @param sendType 发送类型
     * @param fileNum 文件数量
     * @param fileSize 文件大小
     */
    public static void reportSendFail(
            int errorCode, int deviceType, int sendType, long fileNum, long fileSize) {
        ElneDorLog.detailLog("DataReport", "reportSendFail", errorCode);
        JSONObject object = new JSONObject();
        try {
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            object.put("deviceTypeRcv", deviceType);
            object.put("sendType", sendType);
            object.put("sendFileSize", fileSize);
            object.put("sendFileNum", fileNum);
            object.put("wifiState", getWifiState());
            object.put("bluetoothState", getBluetoothState());
            object.put("errorCode", errorCode);
            HiViewEx.report(HiViewEx.byJson(991910035, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 统计 分享失败结果
     *
     * @param type 接收类型
     * @param fileNum 接收文件数量
     * @param fileSize 接收文件大小
     * @param recvTime 接收时长
     * @param errorCode 错误码
     * @param isSameAccountDevice 是否是同账号设备
     * @param protocol 设备协议
     */
    public static void reportShareFail(
            String type,
            int fileNum,
            long fileSize,
            long recvTime,
            int errorCode,
            boolean isSameAccountDevice,
            String protocol) {
        ElneDorLog.detailLog("DataReport", "repfailres");
        // A null type stops before any lookup or report, while an empty string is still reported.
        if (type == null) {
            ElneDorLog.logError("DataReport", "repShareFailRes, type is null");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            // The protocol overrides the flag: MTA gives 100 and IOS gives 101; any other
            // protocol, null included, gives 1 or 0 from isSameAccountDevice, so protocol IOS with
            // the flag true still reports 101.
            if (TextUtils.equals(protocol, "MTA")) {
                object.put("isSameAccountDevice", 100);
            } else if (TextUtils.equals(protocol, "IOS")) {
                object.put("isSameAccountDevice", 101);
            } else {
                object.put("isSameAccountDevice", isSameAccountDevice ? 1 : 0);
            }
            // In receive reports the local device characteristic goes in deviceTypeRcv, the
            // opposite key from the send reports.
            object.put("deviceTypeRcv", DeviceUtils.getDeviceCharacteristic());
            object.put("rcvType", type);
            object.put("rcvFileNum", fileNum);
            object.put("rcvFileSize", fileSize);
            object.put("recvTime", recvTime);
            object.put("wifiState", getWifiState());
            object.put("bluetoothState", getBluetoothState());
            // errorCode is the only field this payload has beyond reportShareSuccess, which
            // otherwise matches it under event 991910009 instead of 991910010.
            object.put("errorCode", errorCode);
            HiViewEx.report(HiViewEx.byJson(991910010, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "repShareFailRes JSONException");
        }
    }

    /**
     * 统计 分享成功结果
     *
     * @param type 接收类型
     * @param fileNum 接收文件数量
     * @param fileSize 接收文件大小
     * @param recvTime 接收时长
     * @param isSameAccountDevice 是否同账号设备
     * @param protocol 设备协议
     */
    public static void reportShareSuccess(
            String type,
            int fileNum,
            long fileSize,
            long recvTime,
            boolean isSameAccountDevice,
            String protocol) {
        ElneDorLog.detailLog("DataReport", "repsucres");
        if (type == null) {
            ElneDorLog.logError("DataReport", "repShareSucRes, type is null");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            // The same protocol mapping as reportShareFail: MTA gives 100, IOS gives 101,
            // otherwise the boolean as 1 or 0.
            if (TextUtils.equals(protocol, "MTA")) {
                object.put("isSameAccountDevice", 100);
            } else if (TextUtils.equals(protocol, "IOS")) {
                object.put("isSameAccountDevice", 101);
            } else {
                object.put("isSameAccountDevice", isSameAccountDevice ? 1 : 0);
            }
            object.put("deviceTypeRcv", DeviceUtils.getDeviceCharacteristic());
            object.put("rcvType", type);
            object.put("rcvFileNum", fileNum);
            object.put("rcvFileSize", fileSize);
            object.put("recvTime", recvTime);
            object.put("wifiState", getWifiState());
            object.put("bluetoothState", getBluetoothState());
            HiViewEx.report(HiViewEx.byJson(991910009, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "reportShareSuccessResult JSONException");
        }
    }

    /**
     * 统计发现打印机耗时
     *
     * @param fileType 未参与上报
     * @param timeConsume 发现打印机耗时
     */
    public static void reportPrinterFoundTime(int fileType, long timeConsume) {
        JSONObject object = new JSONObject();
        try {
            // The payload has the single key PrinterFoundTime, reported as event 991910098.
            object.put("PrinterFoundTime", timeConsume);
            HiViewEx.report(HiViewEx.byJson(991910098, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 统计魔术手环分享结果
     *
     * @param deviceType 对端设备类型
     * @param stage 发送状态
     * @param errCode 结果码
     * @param result 传输文件信息
     * @param time 耗时
     */
    public static void reportShareWithMagicRingResult(
            int deviceType, int stage, int errCode, TransferFilesInfo result, long time) {
        // A null result returns before logging or reporting anything.
        if (result == null) {
            return;
        }
        ElneDorLog.logInfo(
                "DataReport",
                "[MagicRingTag] reportShareWithMagicRingRet: "
                        + "peerDevType: "
                        + deviceType
                        + ", sendStatus: "
                        + stage
                        + " resultCode: "
                        + errCode
                        + ", fileType: "
                        + result.getSummaryType()
                        + ", fileNum: "
                        + result.getFileNum()
                        + ", fileSize: "
                        + result.getTotalSize()
                        + ", costTime: "
                        + time);
        JSONObject object = new JSONObject();
        // stage 1 maps to transferResult 0 and any other stage to 1, so stage 2 sends
        // transferResult 1; both the stage and the derived value are sent.
        int transferResult = stage == 1 ? 0 : 1;
        try {
            object.put("peerDevType", deviceType);
            object.put("transferResult", transferResult);
            object.put("stage", stage);
            object.put("resultCode", errCode);
            object.put("fileType", result.getSummaryType());
            object.put("fileNum", result.getFileNum());
            // fileSize is sent as a string, for example 1048576 becomes "1048576", while fileNum
            // stays numeric.
            object.put("fileSize", String.valueOf(result.getTotalSize()));
            object.put("costTime", time);
            HiViewEx.report(HiViewEx.byJson(991910101, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "reportShareWithMagicRingRet: catch JSONException.");
        }
    }

    /**
     * 上报二次分享类型
     *
     * @param transferType 分享类型
     */
    public static void reportReShare(int transferType) {
        ElneDorLog.detailLog("DataReport", "report reShare type:", transferType);
        JSONObject object = new JSONObject();
        try {
            // The type is sent as a string, so 2 becomes "2".
            object.put("type", String.valueOf(transferType));
            HiViewEx.report(HiViewEx.byJson(991910102, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "reportReShare failed");
        }
    }

    /**
     * 上报备忘录包名
     *
     * @param str 包名
     */
    public static void reportNotepadPackage(String str) {
        ElneDorLog.detailLog("DataReport", "notepad package name is", str);
        JSONObject object = new JSONObject();
        try {
            // The package name is stored under the key action, reported as event 991910046.
            object.put("action", str);
            HiViewEx.report(HiViewEx.byJson(991910046, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "put value to json cause error");
        }
    }

    /**
     * 上报自定义事件
     *
     * @param obj 事件ID偏移
     */
    public static void reportCustomEvent(int obj) {
        ElneDorLog.detailLog("DataReport","report", obj);
        // Uses the same offset scheme as reportMsg: event 991910000 plus obj, with an empty
        // payload.
        HiViewEx.report(HiViewEx.byJson(obj + 991910000, "")
                .putAppInfo(appContext));
    }

    /**
     * 上报文件流转的结果
     *
     * @param requestId 请求id
     * @param transferResult 传输结果
     * @param stage 所处阶段
     * @param type 类型
     * @param errCode 错误码
     */
    public static void reportFileCirculResult(long requestId, int transferResult, int stage, int type, int errCode) {
        // This call logs its arguments at error level on every call, whatever the result.
        ElneDorLog.logError("DataReport", " transferResult " + transferResult + " stage = " + stage + " type = " + type + " errCode = " + errCode);
        JSONObject object = new JSONObject();
        try {
            object.put("transferResult", transferResult);
            object.put("stage", stage);
            object.put("type", type);
            object.put("errCode", errCode);
            // The report goes out before the DccAarApi reply, and a JSONException while building
            // the payload skips both.
            HiViewEx.report(HiViewEx.byJson(991910100, object).putAppInfo(appContext));
            // Only 0 counts as success; any other value sends a failure reply with errCode, type
            // and a message such as "error at stage：3" for stage 3, with empty strings for the
            // remaining text arguments.
            if (transferResult == 0) {
                DccAarApi.replySuccessResult(requestId, "DccFileCirculation");
            } else {
                String errorMesg = "error at stage：" + stage;
                String response = "";
                DccAarApi.replyFailResult(requestId, "DccFileCirculation", errCode, "", errorMesg, type, response);
            }
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", " reportFileCirculResult failed");
        }
    }

    /**
     * 上报文件传输性能
     *
     * @param fileSize 传输文件大小
     * @param time 传输总耗时
     * @param type 类型
     */
    public static void reportFileCirculPerformance(String fileSize, long time, int type) {
        ElneDorLog.logError("DataReport", "fileSize " + fileSize + " costTime = " + time + " type = " + type);
        JSONObject object = new JSONObject();
        try {
            // fileSize is passed through as the caller's string without parsing.
            object.put("fileSize", fileSize);
            object.put("costTime", time);
            object.put("type", type);
            HiViewEx.report(HiViewEx.byJson(991910099, object).putAppInfo(appContext));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", " reportFileCirculPerformance failed");
        }
    }

    /**
     * 上报设备状态
     *
     * @param value1 设备状态
     * @param value2 Wi-Fi动作
     */
    public static void reportDeviceStatus(int value1, int value2) {
        ElneDorLog.detailLog("DataReport", "device status is", value1, "wifi action is", value2);
        // Both ints are formatted in order, so (1, 0) gives {current:1,action:0}.
        HiViewEx.report(
                HiViewEx.byJson(
                        991910047, String.format(Locale.ENGLISH, "{current:%d,action:%d}", value1, value2))
                        .putAppInfo(appContext));
    }

    /**
     * 上报蓝牙动作
     *
     * @param ble 蓝牙动作
     */
    public static void reportBleAction(String ble) {
        // Empty input stops here; the success path writes no detail log, unlike reportClickAction.
        if (TextUtils.isEmpty(ble)) {
            ElneDorLog.logError("DataReport", "ble action is empty");
            return;
        }
        HiViewEx.report(HiViewEx.byJson(991910044, String.format(Locale.ENGLISH, "{action:%s}", ble))
                .putAppInfo(appContext));
    }

    /**
     * 上报发送失败打点
     *
     * @param recvDevice NearbyDevice类，代表发现的附近的设备
     * @param deviceType 接收端设备类型
     * @param startTime 开始时间
     * @param connectMap 设备连接状态
     * @param sendErrCode 发送失败错误码
     */
    public static void reportSendFailForDfx(
            NearbyDevice recvDevice,
            int deviceType,
            long startTime,
            Map<NearbyDevice, Boolean> connectMap,
            int sendErrCode) {
        ElneDorLog.detailLog("DataReport", "reportSendFailForDfx", sendErrCode);
        JSONObject object = new JSONObject();
        try {
            object.put("deviceTypeSend", DeviceUtils.getDeviceCharacteristic());
            // The receiver type is chosen by protocol first: a non-null device with protocol MTA
            // gives 100 and IOS gives 101, before deviceType is looked at.
            if (recvDevice != null && TextUtils.equals(recvDevice.getShareProtocol(), "MTA")) {
                object.put("deviceTypeRcv", 100);
            } else if (recvDevice != null && TextUtils.equals(recvDevice.getShareProtocol(), "IOS")) {
                object.put("deviceTypeRcv", 101);
            } else {
                // Types 3, 254, 6, 7 and 9 all become 0, and this check runs before the type-2
                // device check, so deviceType 3 with a recvDevice of type 2 still reports 0.
                if (deviceType == 3
                        || deviceType == 254
                        || deviceType == 6
                        || deviceType == 7
                        || deviceType == 9) {
                    object.put("deviceTypeRcv", 0);
                } else if (deviceType != 1 && (recvDevice == null || recvDevice.getDeviceType() != 2)) {
                    if (deviceType == 4) {
                        object.put("deviceTypeRcv", 3);
                    } else if (deviceType == 10) {
                        object.put("deviceTypeRcv", 10);
                    } else {
                        object.put("deviceTypeRcv", deviceType);
                    }
                } else {
                    object.put("deviceTypeRcv", 1);
                }
            }
            object.put(
                    "isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            // startTime must come from System.currentTimeMillis; with startTime 1500 ms ago
            // connectTime is 1500, and zero or negative startTime sends -1.
            if (startTime > 0) {
                object.put("connectTime", System.currentTimeMillis() - startTime);
            } else {
                object.put("connectTime", -1);
            }
            object.put(
                    "connectStatus", (connectMap.get(recvDevice) != null && connectMap.get(recvDevice)) ? 1 : 0);
            object.put("sendFailCode", sendErrCode);
            // This report uses event 950017000 and attaches no app info, unlike the 9919100xx
            // events.
            HiViewEx.report(HiViewEx.byJson(950017000, object));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", e.getLocalizedMessage());
        }
    }

    /**
     * 上报接收端失败打点
     *
     * @param recvTime 接收时间
     * @param errorCode 接收失败错误码
     */
    public static void reportRecvFailForDfx(long recvTime, int errorCode) {
        ElneDorLog.detailLog("DataReport", "reportRecvFailForDfx");
        JSONObject object = new JSONObject();
        try {
            // The local device characteristic goes in deviceTypeRcv, since this device is the
            // receiver.
            int type = DeviceUtils.getDeviceCharacteristic();
            object.put("deviceTypeRcv", type);
            object.put(
                    "isAccountLoggedIn",
                    JaldaTixGetter.getInstance(appContext).isAccountLoggedIn() ? 1 : 0);
            object.put("recvTime", recvTime);
            object.put("recvFailCode", errorCode);
            // Event 950017001, also without app info.
            HiViewEx.report(HiViewEx.byJson(950017001, object));
        } catch (JSONException e) {
            ElneDorLog.logError("DataReport", "repShareFailRes JSONException");
        }
    }

    /**
     * 上报从sharekit接收分享的结果
     *
     * @param source 发送端来源信息(JSON)
     * @param result 接收结果
     * @param fileCount 文件数量
     */
    public static void reportRecvKitShare(String source, int result, int fileCount) {
        // Only a non-empty source other than the literal "source" is parsed; anything else only
        // logs at the end.
        if (!TextUtils.isEmpty(source) && !"source".equals(source)) {
            ElneDorLog.detailLog("DataReport", "reportRecvKitShare start parse source:", source);
            try {
                JSONObject sourceInfo = new JSONObject(source);
                // getString and getInt throw JSONException for a missing key, so a source lacking
                // any of pkg, kitVer, model, manufacturer or osVer sends nothing and lands in the
                // catch below.
                String packageName = sourceInfo.getString("pkg");
                String kitVersion = sourceInfo.getString("kitVer");
                String model = sourceInfo.getString("model");
                String manufacturer = sourceInfo.getString("manufacturer");
                int osVersion = sourceInfo.getInt("osVer");
                // Manufacturer m1, model x1, osVer 30 and fileCount 2 give
                // "manufacturer:m1,model:x1,sdk:30,fileCount:2".
                String ext = String.format(Locale.ENGLISH, "manufacturer:%s,model:%s,sdk:%d,fileCount:%d",
                        manufacturer, model, osVersion, fileCount);
                JSONObject object = new JSONObject();
                object.put("package", packageName);
                object.put("service", "sharekit");
                // The version is the sender's kitVer, not a fixed literal.
                object.put("version", kitVersion);
                object.put("result", result);
                object.put("api_name", "RECV_FILE_FROM_SHAREKIT");
                object.put("ext", ext);
                ElneDorLog.detailLog("DataReport", "repot recv sharekit share:", object.toString());
                HiViewEx.report(HiViewEx.byJson(991919999, object).putAppInfo(appContext));
            } catch (JSONException e) {
                ElneDorLog.logError("DataReport", "reportRecvKitShare failed");
            }
            // Returning here keeps the final log for a missing or placeholder source.
            return;
        }
        ElneDorLog.detailLog("DataReport", "reportRecvKitShare source without extra");
    }
}
