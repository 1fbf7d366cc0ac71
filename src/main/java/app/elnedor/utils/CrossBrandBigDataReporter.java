/*
 * Builds cross-brand telemetry records for file transfers, device discovery, iOS QR-code pairing
 * and Live Photo conversion, as JSON objects, and hands them to one background thread that submits
 * them through HiViewEx. Public report methods either forward a caller-built JSONObject or derive
 * durations from caller timestamps and from per-peer state kept by IosTransBigDataReporter. Most
 * transfer paths then call reportTransfer, and also reportDfxTransferFailed when the result code
 * is non-zero. postReport and postDfxReport add a small event offset to one of two base ids,
 * create the shared static ReportHandler on first use, and queue the object as a Message.
 * ReportHandler runs on the looper of the ReporterThread singleton, so submission happens off the
 * caller's thread, in queue order.
 */
package app.elnedor.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;

import java.util.List;
import java.util.Optional;

import app.brand.BrandConstantUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跨品牌文件传输打点
 */
public class CrossBrandBigDataReporter {
    // 传输结果字段
    private static final String SEND_BRAND_KEY = "sendBrand"; // 发送方品牌
    /**
     * The transfer keys from SEND_BRAND_KEY through LIVE_PHOTO_NUM_KEY are written in the same
     * order by both reportTransfer and reportDfxTransferFailed. Each of those methods builds its
     * own object, so a key added to one payload is not added to the other.
     */
    private static final String RECV_BRAND_KEY = "recvBrand"; // 接收方品牌
    private static final String SEND_DEV_TYPE_KEY = "sendDevType"; // 发送方设备类型
    private static final String RECV_DEV_TYPE_KEY = "recvDevType"; // 接收方设备类型
    private static final String REMOTE_APP_VERSION_KEY = "remoteAppVersion"; // 对端APP版本号
    private static final String LINK_TYPE_KEY = "linkType"; // 链路类型
    private static final String E2E_TIME_KEY = "e2eTime"; // 端到端的传输时延，单位ms
    private static final String CONNECT_TIME_KEY = "connectTime"; // 连接时延，单位ms
    private static final String CONFIRM_TIME_KEY = "confirmTime"; // 确认时延，单位ms
    private static final String TRANS_TIME_KEY = "transTime"; // 传输时延，单位ms
    private static final String BLE_TIME_KEY = "bleTime"; // BLE时长，单位ms
    private static final String LIVE_PHOTO_CONVERT_TIME_AFTER_TRANS_KEY = "livePhotoConvertTimeAfterTrans"; // 从文件传输结束到转码结束总时延，单位ms
    private static final String LIVE_PHOTO_CONVERT_TIME_KEY = "livePhotoConvertTime"; // Live Photo转码时延，单位ms
    private static final String TRIG_SRC_KEY = "trigSrc"; // 触发类型
    private static final String DATA_TYPE_KEY = "dataType"; // 文件类型
    private static final String SESSION_ID_KEY = "sessionId"; // 本次传输ID
    private static final String WIFI_STATE_KEY = "wifiState"; // Wi-Fi状态
    private static final String BT_STATE_KEY = "btState"; // 蓝牙状态
    private static final String IS_ACCOUNT_LOGGED_IN_KEY = "isAccountLoggedIn"; // 本地账号登录状态
    private static final String IS_SAME_ACCOUNT_KEY = "isSameAccount"; // 发送方和接收方是否同账号，1：否，2：是
    private static final String FILE_NUM_KEY = "fileNum"; // 文件总个数
    /**
     * The value stored under this key comes from integer division of a byte count by 1024, with
     * zero raised to 1. For example, 3000 bytes is reported as 2 and 500 bytes as 1.
     */
    private static final String FILE_SIZE_KEY = "fileSize"; // 文件总大小，单位KB
    private static final String LIVE_PHOTO_NUM_KEY = "livePhotoNum"; // Live Photo个数
    // 跨品牌iOS字段（其余字段同上）
    private static final String RESULT_CODE_KEY = "resultCode"; // 结果码
    /**
     * The protocol values passed in this class are 1 for reportDfxReceiveResult, the third-party
     * PC paths and the one-touch path, 2 for reportReceiveFileResult and reportSendFileResult, and
     * PROTO_TYPE_IOS for the iOS paths.
     */
    private static final String PROTO_TYPE_KEY = "protoType"; // 协议类型
    /**
     * The same side value drives isSelfSide in the transfer builders: only 1 puts the local device
     * in the sender brand and type fields, and any other value puts it in the receiver fields.
     */
    private static final String REPORT_SIDE_KEY = "reportSide"; // 1-发送方 2-接收方
    private static final String REPS_LIVE_PHOTO_NUM_KEY = "succLivePhotoNum"; // 成功live photo转码个数
    private static final String LOCAL_DEV_TYPE_KEY = "localDevType"; // 本地设备类型
    private static final String LOCAL_BRAND_KEY = "localBrand"; // 本地设备品牌
    // 跨品牌发现相关字段
    private static final String REPORT_TYPE_KEY = "reportType"; // 打点类型
    private static final String ERROR_CODE_KEY = "errorCode"; // 发现失败原因
    private static final String STOP_TYPE_KEY = "stopType"; // 发现停止类型
    // 跨品牌二维码相关字段
    private static final String INITIATE_DEV_TYPE_KEY = "initiateDevType"; // 发起连接方设备类型
    private static final String ACCEPT_DEV_TYPE_KEY = "acceptDevType"; // 接受连接方设备类型
    /**
     * TOTAL_TIME and HOTPOT_TIME are written only by reportIOSQrcodeGenerate, each as a difference
     * from the same start timestamp.
     */
    private static final String TOTAL_TIME = "totalTime"; // 总时延
    private static final String HOTPOT_TIME = "hotpotTime"; // 热点打开时延

    // 品牌
    private static final String BRAND_LOCAL = "ACME";
    private static final String BRAND_APPLE = "APPLE";
    private static final String BRAND_WINDOWS = "THIRD WINDOWS";
    /**
     * The tag only prefixes log lines. It is added when protoType equals PROTO_TYPE_IOS and on the
     * iOS and Live Photo paths, and it is never put into a payload.
     */
    private static final String IOS_REPORT_TAG = "[IOSReportTag]"; // IOS日志打点tag

    private static final String TAG = "CrossBrandBigDataReporter";

    /**
     * Besides being written as the protocol type, this value switches on the iOS log tag in the
     * two transfer builders. The iOS receive, send and QR-connect paths hard-code it.
     */
    private static final int PROTO_TYPE_IOS = 3; // iOS协议

    /**
     * The id a handler sees is this base plus an event offset, carried as Message.what. For
     * example, start-discover (offset 0) becomes 991912000 and the Live Photo result (offset 6)
     * becomes 991912006.
     */
    private static final int LOG_TYPE_ID_RANGE = 991912000; // 普通打点事件ID起点
    /**
     * Only postDfxReport adds this base. With the single DFX offset 0, every failed-transfer DFX
     * record is posted as 950017200.
     */
    private static final int LOG_DFX_TYPE_ID_RANGE = 950017200; // DFX打点事件ID起点

    /**
     * Offsets from here down to EVENT_REPORT_LIVE_PHOTO_CONVERT are added to LOG_TYPE_ID_RANGE by
     * postReport. Only the summed id reaches the handler.
     */
    private static final int EVENT_REPORT_START_DISCOVER = 0; // 开始发现
    private static final int EVENT_REPORT_STOP_DISCOVER = 1; // 发现停止
    private static final int EVENT_REPORT_TRANSFER = 2; // 完成一次传输
    private static final int EVENT_REPORT_CONNECT_FAILED = 2; // 连接失败
    private static final int EVENT_REPORT_IOS_DISCONNECT = 3; // iOS断开连接
    private static final int EVENT_REPORT_IOS_QRCODE_GENERATE = 4; // 跨ios二维码生成
    private static final int EVENT_REPORT_IOS_QRCODE_CONNECT = 5; // 跨ios二维码连接
    private static final int EVENT_REPORT_LIVE_PHOTO_CONVERT = 6; // Live Photo 转码结果上报
    /**
     * This offset is added to the DFX base in postDfxReport, not to LOG_TYPE_ID_RANGE. Its id is
     * therefore 950017200, not the start-discover id 991912000, even though both offsets are 0.
     */
    private static final int EVENT_REPORT_DFX_TRANS_FAILED = 0; // 跨品牌失败DFX

    /**
     * Shared by every report method through postReport and postDfxReport. It stays null until the
     * first post, which creates it, and it is never cleared afterwards.
     */
    private static ReportHandler sReportHandler;

    /**
     * The looper comes from ReporterThread.getInstanceLooper, which starts the singleton thread on
     * first use. Creating the handler therefore also brings the background thread up.
     */
    private static void createReportHandler() {
        sReportHandler = new ReportHandler(ReporterThread.getInstanceLooper());
    }

    /**
     * Maps a raw device type to the reported value: 1 or 2 give 2; 3, 6 or 7 give 1; 5 gives 3.
     * Any other value is logged and returned unchanged, so 4 is reported as 4. The mapped value
     * serves as the peer device type in reportDfxReceiveResult and reportOneTouchSendResult.
     */
    private static int getReportDevType(int devType) {
        switch (devType) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 6:
            case 7:
                return 1;
            case 5:
                return 3;
            default:
                ElneDorLog.logError(TAG, "getReportDevType: unsupported device type " + devType);
        }
        return devType;
    }

    /**
     * 上报DFX消息，发送Event到子线程
     *
     * @param event 事件类型
     * @param data  要上报的数据
     */
    private static void postDfxReport(int event, JSONObject data) {
        // The handler is created lazily on whichever thread posts first, so callers need no setup
        // call before reporting.
        if (sReportHandler == null) {
            ElneDorLog.logWarn(TAG, "sReportHandler is null, createReportHandler");
            createReportHandler();
        }
        // obtainMessage stores the summed id in what and the JSONObject reference in obj, and
        // sendToTarget only queues it. This method returns before the record is submitted, and the
        // handler later reads the same object instance the caller built.
        sReportHandler.obtainMessage(event + LOG_DFX_TYPE_ID_RANGE, data).sendToTarget();
    }

    /**
     * 跨品牌传输失败DFX
     *
     * @param protoType           协议类型
     * @param result              分享结果码
     * @param reportSide          打点方（1-发送方，2-接收方）
     * @param peerBrand           对端品牌
     * @param peerDevType         对端设备类型
     * @param remoteAppVersion    对端APP版本号
     * @param linkType            链路类型
     * @param e2eTime             端到端时延（单位ms）
     * @param connectTime         连接时延（单位ms）
     * @param confirmTime         确认时延（单位ms）
     * @param transTime           传输时延（单位ms）
     * @param bleTime             BLE时长（单位ms）
     * @param livePhotoConvertTimeAfterTrans 文件传输结束后livePhoto转码时延（单位ms）
     * @param livePhotoConvertTime           livePhotoConvert时延（单位ms）
     * @param trigSrc             触发类型
     * @param dataType            传输内容类型
     * @param sessionId           唯一会话id
     * @param isSameAccount       是否是同账号传输
     * @param fileNum             文件个数
     * @param fileSize            文件总大小
     * @param livePhotoNum        live photo个数
     */
    public static void reportDfxTransferFailed(int protoType, int result, int reportSide, String peerBrand,
            int peerDevType, String remoteAppVersion, int linkType, int e2eTime, int connectTime,
            int confirmTime, int transTime, int bleTime, int livePhotoConvertTimeAfterTrans,
            int livePhotoConvertTime, int trigSrc, int dataType, String sessionId, boolean isSameAccount,
            int fileNum, long fileSize, int livePhotoNum) {
        // The local type is read at report time and placed in the sender or receiver type field
        // depending on isSelfSide.
        final int localDevType = CrossBrandBigDataUtils.getDeviceCharacteristicType();
        // Only reportSide 1 counts as the local device sending. Any other value, including 0,
        // makes the local device the receiver in the brand and type fields.
        final boolean isSelfSide = (reportSide == 1);
        JSONObject data = new JSONObject();
        // The prefix ends with a space, so iOS log lines read "[tag] reportDFX..." while other
        // protocols get no prefix.
        String reportTag = protoType == PROTO_TYPE_IOS ? IOS_REPORT_TAG + " " : "";
        // Integer division truncates toward zero. For example, 2047 bytes gives 1 KB and 500 bytes
        // gives 0 KB.
        final long fileSizeKb = fileSize / 1024;
        try {
            // The zero case is raised to 1 so that a tiny non-empty transfer is not reported as
            // zero KB. An empty transfer (0 bytes) is also reported as 1. The long is cast to int
            // for the payload.
            int reportFileSize = fileSizeKb == 0 ? 1 : (int)fileSizeKb; // 不足1 KB时按1 KB上报
            // 传输失败
            data.put(PROTO_TYPE_KEY, protoType); // 协议类型
            data.put(RESULT_CODE_KEY, result); // 分享结果码
            data.put(REPORT_SIDE_KEY, reportSide); // 打点方
            // Brands swap with the side. With reportSide 2 and peerBrand BRAND_APPLE, sendBrand is
            // BRAND_APPLE and recvBrand is BRAND_LOCAL. With reportSide 1 the two are reversed.
            // The device-type fields below follow the same rule.
            data.put(SEND_BRAND_KEY, isSelfSide ? BRAND_LOCAL : peerBrand); // 发送方品牌
            data.put(RECV_BRAND_KEY, isSelfSide ? peerBrand : BRAND_LOCAL); // 接收方品牌
            data.put(SEND_DEV_TYPE_KEY, isSelfSide ? localDevType : peerDevType); // 发送方设备类型
            data.put(RECV_DEV_TYPE_KEY, isSelfSide ? peerDevType : localDevType); // 接收方设备类型
            data.put(REMOTE_APP_VERSION_KEY, remoteAppVersion); // 对端APP版本号
            data.put(LINK_TYPE_KEY, linkType); // 链路类型
            data.put(E2E_TIME_KEY, e2eTime); // 端到端时延,单位ms
            data.put(CONNECT_TIME_KEY, connectTime); // 连接时延,单位ms
            data.put(CONFIRM_TIME_KEY, confirmTime); // 确认时延,单位ms
            data.put(TRANS_TIME_KEY, transTime); // 传输时延,单位ms
            data.put(BLE_TIME_KEY, bleTime); // BLE时长,单位ms
            data.put(LIVE_PHOTO_CONVERT_TIME_AFTER_TRANS_KEY, livePhotoConvertTimeAfterTrans); // 文件传输结束后livePhoto转码时延,单位ms
            data.put(LIVE_PHOTO_CONVERT_TIME_KEY, livePhotoConvertTime); // livePhotoConvert时延,单位ms
            data.put(TRIG_SRC_KEY, trigSrc); // 触发类型
            data.put(DATA_TYPE_KEY, dataType); // 传输内容类型
            data.put(SESSION_ID_KEY, sessionId); // 唯一会话id
            // The Wi-Fi, Bluetooth and account values are sampled when the record is built, not
            // when the transfer began.
            data.put(WIFI_STATE_KEY, CrossBrandBigDataUtils.getWifiModeType()); // wifi连接状态
            data.put(BT_STATE_KEY, CrossBrandBigDataUtils.getBluetoothState()); // 蓝牙连接状态
            // The value under the account-login key is whatever getSpecialDeviceType returns. It
            // is not derived here.
            data.put(IS_ACCOUNT_LOGGED_IN_KEY, CrossBrandBigDataUtils.getSpecialDeviceType()); // 账号登录状态
            data.put(IS_SAME_ACCOUNT_KEY, isSameAccount ? 2 : 1); // 是否同账号
            data.put(FILE_NUM_KEY, fileNum); // 文件个数
            data.put(FILE_SIZE_KEY, reportFileSize); // 文件总大小
            data.put(LIVE_PHOTO_NUM_KEY, livePhotoNum); // live photo个数
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, reportTag + "create reportDFXTransferFailed json obj fail");
        }
        ElneDorLog.detailLog(TAG, reportTag + "reportDFXTransferFailed ->" + data);
        // Posted through the DFX base with offset 0, which gives id 950017200.
        postDfxReport(EVENT_REPORT_DFX_TRANS_FAILED, data);
    }

    /**
     * 苹果设备断开连接结果上报
     *
     * @param data 要上报的数据
     */
    public static void reportIOSDisconnectResult(JSONObject data) {
        // A null object is logged and dropped. A non-null one is forwarded unchanged, with no
        // fields added here.
        if (data == null) {
            ElneDorLog.logWarn(TAG, "reportIOSDisconnectResult failed, param is null");
            return;
        }
        // Sent as offset 3 through postReport, which gives id 991912003.
        postReport(EVENT_REPORT_IOS_DISCONNECT, data);
    }

    /**
     * 跨ios二维码连接结果上报
     *
     * @param resultCode 结果码
     * @param linkType 链路类型
     * @param reportSide 上报方
     * @param startTimestamp 动作发起时间戳
     * @param endTimestamp 连接成功的时间戳
     * @param initiateDevType 发起方设备类型
     */
    public static void reportIOSQrcodeConnect(int resultCode, int linkType, int reportSide,
                                              long startTimestamp, long endTimestamp, int initiateDevType) {
        // Every value comes from the arguments or the device-state helpers, so no null guard is
        // needed on this path.
        JSONObject data = new JSONObject();
        try {
            data.put(PROTO_TYPE_KEY, PROTO_TYPE_IOS); // 协议类型
            data.put(RESULT_CODE_KEY, resultCode); // 二维码连接结果码
            data.put(REPORT_SIDE_KEY, reportSide); // 打点方
            data.put(LINK_TYPE_KEY, linkType); // 连接类型
            // The duration is stored as a long difference. For example, start 10000 and end 12500
            // give 2500. An end earlier than the start yields a negative value, which is stored as
            // is.
            data.put(CONNECT_TIME_KEY, endTimestamp - startTimestamp); // 连接成功总时延
            data.put(INITIATE_DEV_TYPE_KEY, initiateDevType); // 发起方设备类型
            // The local device type always fills the accept field, whatever reportSide says. The
            // initiating device's type comes only from the caller.
            data.put(ACCEPT_DEV_TYPE_KEY, CrossBrandBigDataUtils.getDeviceCharacteristicType()); // 接受方设备类型
            data.put(WIFI_STATE_KEY, CrossBrandBigDataUtils.getWifiModeType()); // wifi连接状态
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "create reportIOSQrcodeConnect json obj fail");
        }
        ElneDorLog.detailLog(TAG, "reportIOSQrcodeConnect ->" + data);
        // Offset 5 through postReport gives id 991912005.
        postReport(EVENT_REPORT_IOS_QRCODE_CONNECT, data);
    }

    /**
     * 跨ios二维码生成结果上报
     *
     * @param resultCode 结果码
     * @param startTimestamp 动作发起时间戳
     * @param hotpotTimestamp 热点打开时间戳
     * @param endTimestamp 出二维码时间戳
     */
    public static void reportIOSQrcodeGenerate(int resultCode, long startTimestamp, long hotpotTimestamp, long endTimestamp) {
        JSONObject data = new JSONObject();
        try {
            data.put(RESULT_CODE_KEY, resultCode); // 二维码生成结果码
            // For example, start 1000, hotspot 1400 and end 2600 give a total of 1600 and a
            // hotspot time of 400. Both values are long differences and are not clamped.
            data.put(TOTAL_TIME, endTimestamp - startTimestamp); // 总时延
            data.put(HOTPOT_TIME, hotpotTimestamp - startTimestamp); // 热点打开时延
            // Unlike the connect record, this one carries no protocol, side or Wi-Fi field, only
            // the local device type.
            data.put(LOCAL_DEV_TYPE_KEY, CrossBrandBigDataUtils.getDeviceCharacteristicType());
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "create reportIOSQrcodeGenerate json obj fail");
        }
        ElneDorLog.detailLog(TAG, "reportIOSQrcodeGenerate ->" + data);
        // Offset 4 through postReport gives id 991912004.
        postReport(EVENT_REPORT_IOS_QRCODE_GENERATE, data);
    }

    /**
     * 跨ios接收传输结果上报
     *
     * @param device 对端设备
     * @param result 接收结果
     * @param fileTypes 文件类型
     * @param fileNum 文件个数
     * @param fileSize 文件总大小
     * @param trigSrc 触发类型
     */
    public static void reportIOSReceiveFileResult(NearbyDevice device, int result, String[] fileTypes,
                                                  int fileNum, long fileSize, int trigSrc) {
        // The summary is the lookup key into IosTransBigDataReporter. A null device or empty
        // summary returns before any lookup, report or reset.
        if (device == null || TextUtils.isEmpty(device.getSummary())) {
            ElneDorLog.logError(TAG, IOS_REPORT_TAG + " reportIOSReceiveFileResult: device or summary is null.");
            return;
        }
        // Timestamps, link type, Live Photo count and session id for this peer all come from this
        // SendReportData. Without it the method logs and returns, so nothing is reported and the
        // per-peer data is not reset.
        Optional<IosTransBigDataReporter.SendReportData> sendReportDataOptional = IosTransBigDataReporter.getInstance()
            .getTargetReportData(device.getSummary());
        if (!sendReportDataOptional.isPresent()) {
            ElneDorLog.logError(TAG, IOS_REPORT_TAG + " reportIOSReceiveFileResult: getTargetReportData failed.");
            return;
        }
        IosTransBigDataReporter.SendReportData sendReportData = sendReportDataOptional.get();

        // Side 2 makes reportTransfer write BRAND_APPLE as the sender brand and the local brand as
        // receiver.
        int reportSide = 2; // 接收方
        int dataProto = PROTO_TYPE_IOS;

        // Despite its name, this value is converted from the remote NearbyDevice's type and is
        // passed in the peerDevType position of both builders.
        int localDevType = CrossBrandBigDataUtils.convertNearbyDeviceType(device.getDeviceType());
        int linkType = sendReportData.getLinkType();
        // The doubled count is what goes out under the Live Photo count key. For example, 3 Live
        // Photos are reported as 6.
        int livePhotoFileNum = sendReportData.getLivePhotoNum() * 2; // 每个livePhoto对应两个文件
        // Type 9 is used when every received file belongs to a Live Photo pair, for example 6
        // files and 3 Live Photos. Otherwise the type is derived from fileTypes. With no files and
        // no Live Photos the counts also match, so 9 is chosen.
        int dataType = fileNum == livePhotoFileNum ? // 全部为livePhoto时按livePhoto类型上报
            9 : CrossBrandBigDataUtils.getReceiveFileDataType(
                ElneDorApplication.a(), fileTypes);

        long revStartTime = sendReportData.getStartRecvTimestamp();
        long revFinishTime = sendReportData.getRecvFinishTimestamp();
        long bleConnected = sendReportData.getBleConnectedTimestamp();
        long connSuccessTime = sendReportData.getConnSuccessTimestamp();
        long nowTime = System.currentTimeMillis();
        // Timing starts at the BLE connection when one was recorded, otherwise at the receive
        // start. For example, BLE at 1000 and now at 4500 give 3500.
        int e2eTime = (int)(nowTime - (bleConnected > 0 ? bleConnected : revStartTime)); // 优先从BLE连接时间算起
        int confirmTime = sendReportData.getConfirmTime();
        // Both timestamps must be non-zero, otherwise the value is 0. For example, BLE at 1000 and
        // connection success at 1800 give 800.
        int connectTime = (connSuccessTime != 0 && bleConnected != 0) ? (int)(connSuccessTime - bleConnected) : 0; // 连接成功的总时延
        // With no receive start the value is 0. Otherwise it ends at the finish timestamp if one
        // was set, else at now. For example, a start of 2000 with a finish of 4000 gives 2000, and
        // with no finish and now at 4500 it gives 2500.
        int transTime = (revStartTime == 0) ? 0 : (int)(
            (revFinishTime > 0 ? revFinishTime : nowTime) - revStartTime); // 传输时延

        String sessionId = sendReportData.getSessionId();
        // The receive result is converted before use. The converted code fills the result field
        // and also decides the DFX report below, where any non-zero value counts as failure.
        final int result2Brand = CrossBrandBigDataUtils.convertConnectMode(result);
        String remoteAppVersion = sendReportData.getRemoteAppVersion();
        ElneDorLog.logWarn(TAG, "reportIOSReceiveFileResult, sessionId: " + sessionId + ", remoteAppVersion " + remoteAppVersion);

        // The receive path passes the after-transfer conversion time and 0 for the conversion
        // time. The send path does the opposite. BLE time is 0 and the same-account flag is false.
        reportTransfer(dataProto, result2Brand, reportSide, BRAND_APPLE, localDevType, remoteAppVersion, linkType, e2eTime,
            connectTime, confirmTime, transTime, 0,
            sendReportData.getLivePhotoConvertTimeAfterTrans(), 0, trigSrc,
            dataType, sessionId, false, fileNum, fileSize, livePhotoFileNum);
        // A second, DFX record with identical fields is posted only when the converted result is
        // non-zero, after the normal transfer record.
        if (result2Brand != 0) {
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, BRAND_APPLE, localDevType, remoteAppVersion, linkType, e2eTime,
                connectTime, confirmTime, transTime, 0,
                sendReportData.getLivePhotoConvertTimeAfterTrans(), 0, trigSrc,
                dataType, sessionId, false, fileNum, fileSize, livePhotoFileNum);
        }
        // Runs only after both records are queued, so both are built from the per-peer data before
        // it is handed to resetTargetReportDataForRec. The early returns above skip this call.
        IosTransBigDataReporter.getInstance().resetTargetReportDataForRec(device.getSummary());
    }

    /**
     * 跨ios发送传输结果上报
     *
     * @param device 对端设备
     * @param sendBean 发送对象
     * @param result 发送结果
     */
    public static void reportIOSSendFileResult(NearbyDevice device, SendBean sendBean, int result) {
        // Same guard as the receive path: without a summary there is no key for the per-peer
        // lookup.
        if (device == null || TextUtils.isEmpty(device.getSummary())) {
            ElneDorLog.logError(TAG, IOS_REPORT_TAG + " reportIOSSendFileResult: device or summary is null.");
            return;
        }
        Optional<IosTransBigDataReporter.SendReportData> sendReportDataOptional = IosTransBigDataReporter.getInstance()
            .getTargetReportData(device.getSummary());
        if (!sendReportDataOptional.isPresent()) {
            ElneDorLog.logError(TAG, IOS_REPORT_TAG + " reportIOSSendFileResult: getTargetReportData failed.");
            return;
        }
        final IosTransBigDataReporter.SendReportData sendReportData = sendReportDataOptional.get();
        // The file count and, further down, the total size come from the per-peer state, not from
        // sendBean.
        int fileNum = sendReportData.getTotalFileNum();
        int livePhotoNum = sendReportData.getLivePhotoNum();
        int livePhotoFileNum = livePhotoNum * 2; // 每个livePhoto对应两个文件
        // Same Live Photo rule as on the receive side. Otherwise the type is derived from
        // sendBean.
        int dataType = fileNum == livePhotoFileNum
            ? 9 : CrossBrandBigDataUtils.getSendDataType(ElneDorApplication.a(), sendBean);
        final int dataProto = PROTO_TYPE_IOS;
        final int reportSide = 1; // 发送方
        // The send result is reported as given. Only the receive paths pass it through
        // convertConnectMode.
        final int result2Brand = result;
        int localDevType = CrossBrandBigDataUtils.convertNearbyDeviceType(device.getDeviceType());
        int linkType = sendReportData.getLinkType();

        long nowTime = System.currentTimeMillis();

        // 传输结果
        final int trigSrc = device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC
            ? 7 : device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR
                ? 8 : sendBean.getFromThirdShare()
                    ? 4 : 3;

        long startTime = sendReportData.getStartTimestamp();
        long sendTime = sendReportData.getStartSendTimestamp();
        long connSuccessTime = sendReportData.getConnSuccessTimestamp();
        long bleConnected = sendReportData.getBleConnectedTimestamp();
        // End-to-end time runs from the overall start to now, and is 0 when no start was recorded.
        int e2eTime = startTime == 0 ? 0 : (int)(nowTime - startTime);
        int confirmTime = sendReportData.getConfirmTime();
        // Connect, transfer and BLE times are all measured from the send start. For example, with
        // send at 2000, BLE at 2300, connection at 2800 and now at 5000, they are 800, 3000 and
        // 300. Any of them is 0 when a needed timestamp is 0.
        int connectTime = (sendTime != 0 && connSuccessTime != 0) ? (int)(connSuccessTime - sendTime) : 0; // 连接成功的总时延
        int transTime = sendTime == 0 ? 0 : (int)(nowTime - sendTime);
        int bleTime = (sendTime != 0 && bleConnected != 0) ? (int)(bleConnected - sendTime) : 0;

        String sessionId = sendReportData.getSessionId();
        String remoteAppVersion = sendReportData.getRemoteAppVersion();
        ElneDorLog.logWarn(TAG, "reportIOSSendFileResult, sessionId: " + sessionId + ", remoteAppVersion " + remoteAppVersion);

        // Unlike the receive path, this passes the conversion time rather than the after-transfer
        // time. It also leaves the per-peer data without a reset call.
        reportTransfer(dataProto, result2Brand, reportSide, BRAND_APPLE, localDevType, remoteAppVersion, linkType, e2eTime,
            connectTime, confirmTime, transTime, bleTime, 0,
            sendReportData.getLivePhotoConvertTime(), trigSrc,
            dataType, sessionId, false, fileNum, sendReportData.getTotalFileSize(), livePhotoFileNum);
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, BRAND_APPLE, localDevType, remoteAppVersion, linkType, e2eTime,
                connectTime, confirmTime, transTime, bleTime, 0,
                sendReportData.getLivePhotoConvertTime(), trigSrc,
                dataType, sessionId, false, fileNum, sendReportData.getTotalFileSize(), livePhotoFileNum);
        }
    }

    /**
     * IOS连接失败
     *
     * @param data 要上报的数据
     */
    public static void reportIOSConnectFailedResult(JSONObject data) {
        // A null object is logged and dropped. A non-null one is forwarded without changes.
        if (data == null) {
            ElneDorLog.logWarn(TAG, "reportIOSConnectFailedResult failed, param is null");
            return;
        }
        // Offset EVENT_REPORT_CONNECT_FAILED (2) through postReport gives id 991912002.
        postReport(EVENT_REPORT_CONNECT_FAILED, data);
    }

    /**
     * LivePhoto 转码结果上报
     *
     * @param resultCode 结果码
     * @param reportSide 打点方（1-发送方，2-接收方）
     * @param livePhotoNum 总共需要转码的文件数
     * @param succLivePhotoNum 转码成功的文件数
     */
    public static void reportLivePhotoConvertResult(int resultCode, int reportSide,
        int livePhotoNum, int succLivePhotoNum) {
        // This record has no timing or peer fields, only the conversion counts, the side and the
        // local brand and type.
        final int localDevType = CrossBrandBigDataUtils.getDeviceCharacteristicType();
        JSONObject data = new JSONObject();
        try {
            data.put(RESULT_CODE_KEY, resultCode); // 结果码
            data.put(REPORT_SIDE_KEY, reportSide); // 打点方
            data.put(LOCAL_BRAND_KEY, BRAND_LOCAL);
            // Both counts are reported as given. Nothing checks that the success count is at most
            // the total.
            data.put(REPS_LIVE_PHOTO_NUM_KEY, succLivePhotoNum); // 成功livePhoto转码个数
            data.put(LIVE_PHOTO_NUM_KEY, livePhotoNum); // live photo个数
            data.put(LOCAL_DEV_TYPE_KEY, localDevType); // 本地设备类型
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, IOS_REPORT_TAG + " create reportLivePhotoConvertResult json obj fail");
        }
        ElneDorLog.detailLog(TAG, IOS_REPORT_TAG + " reportLivePhotoConvertResult ->" + data);
        // Offset 6 through postReport gives id 991912006.
        postReport(EVENT_REPORT_LIVE_PHOTO_CONVERT, data);
    }

    /**
     * 接收文件结果，用于跨品牌文件传输打点
     *
     * @param peerBrand
     *            对端品牌
     * @param result
     *            接收结果
     * @param startTime
     *            开始接收时间戳
     * @param connTime
     *            连接成功时间戳
     * @param fileTypes
     *            传输的文件类型
     * @param fileNum
     *            文件个数
     * @param fileSize
     *            文件总大小
     */
    public static void reportReceiveFileResult(String peerBrand, int result, long startTime, long connTime,
        String[] fileTypes, int fileNum, long fileSize) {
        // This receive path uses fixed values: protocol 2, receiver side, peer device type 2, link
        // type 1 and an empty remote version. Only the brand comes from the caller.
        final int dataProto = 2;
        final int reportSide = 2; // 接收
        final int peerDevType = 2;
        final int linkType = 1;
        final String remoteAppVersion = "";
        int dataType = CrossBrandBigDataUtils.getReceiveFileDataType(ElneDorApplication.a(), fileTypes);

        long nowTime = System.currentTimeMillis();
        int e2eTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        // With no start timestamp all three times stay 0. With no connection time the whole span
        // counts as confirm time. Otherwise the span is split at the connection. For example,
        // start 1000, connection 3000 and now 4500 give e2e 3500, confirm 2000 and transfer 2500.
        if (startTime != 0) {
            e2eTime = (int)(nowTime - startTime);
            if (connTime == 0) {
                confirmTime = e2eTime;
            } else {
                transTime = (int)(nowTime - connTime);
                confirmTime = (int)(connTime - startTime);
            }
        }
        // The converted code is what both records carry and what triggers the DFX record.
        final int result2Brand = CrossBrandBigDataUtils.convertConnectMode(result);

        // Connect time, BLE time, both conversion times and the trigger are 0. The session id is
        // empty and the Live Photo count is 0.
        reportTransfer(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
            0, confirmTime, transTime, 0, 0,
            0, 0, dataType, "", false, fileNum, fileSize, 0);
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
                0, confirmTime, transTime, 0, 0,
                0, 0, dataType, "", false, fileNum, fileSize, 0);
        }
    }

    /**
     * 跨品牌分享发送结果上报
     *
     * @param device
     *            远端设备对象
     * @param sendBean
     *            发送对象
     * @param result
     *            发送结果
     * @param startTime
     *            开始发送时间戳
     * @param connTime
     *            连接成功时间戳
     * @param bleTime
     *            传输开始时间戳
     */
    public static void reportSendFileResult(NearbyDevice device, SendBean sendBean, int result, long startTime,
                                            long connTime, long bleTime) {
        // The result is used unconverted, and the protocol, link type and empty version are fixed.
        final int dataProto = 2;
        final int reportSide = 1; // 发送
        final int result2Brand = result;
        final int linkType = 1;
        final String remoteAppVersion = "";
        // Only the third-party share flag is checked here. NFC or g-sensor triggers are not
        // distinguished, unlike the iOS and PC send paths.
        int trigSrc = sendBean.getFromThirdShare() ? 4 : 3;

        // 传输结果
        List<Uri> uriList = sendBean.getUriList();
        // The count is the size of the URI list when one exists. Otherwise it is the total number
        // when the send type is not -1, else 0.
        final int fileNum = uriList != null
            ? sendBean.getUriList().size() : sendBean.getSendType() != -1 ? (int)sendBean.getTotalNum() : 0;
        // The byte count is passed raw. The builders convert it to KB.
        final long fileSize = sendBean.getTotalSize();
        final int livePhotoNum = 0;
        int dataType = CrossBrandBigDataUtils.getSendDataType(ElneDorApplication.a(), sendBean);

        int e2eTime = 0;
        int connectTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        long nowTime = System.currentTimeMillis();
        // Stages are split by whichever timestamps are set. For example, start 1000, connection
        // 1500, BLE 1800 and now 3000 give e2e 2000, connect 500, confirm 300 and transfer 1200.
        // Without BLE, confirm runs to now. Without a connection, connect equals e2e.
        if (startTime != 0) {
            e2eTime = (int)(nowTime - startTime);
            if (connTime == 0) {
                connectTime = e2eTime;
            } else if (bleTime == 0) {
                connectTime = (int)(connTime - startTime);
                confirmTime = (int)(nowTime - connTime);
            } else {
                connectTime = (int)(connTime - startTime);
                confirmTime = (int)(bleTime - connTime);
                transTime = (int)(nowTime - bleTime);
            }
        }
        // Both brand and type come from the remote device's manufacturer code. There is no null
        // guard on device here.
        final String peerBrand = BrandConstantUtils.BrandType.nameForCode(device.getManufacturer());
        final int peerDevType = CrossBrandBigDataUtils.getReceiveBrandType(device.getManufacturer(), device.getDeviceType());

        // Session id is empty and Live Photo count is 0 on this path. The DFX record that follows,
        // on failure, carries the same values.
        reportTransfer(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
            connectTime, confirmTime, transTime, 0, 0,
            0, trigSrc, dataType, "", false, fileNum, fileSize, livePhotoNum);
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
                connectTime, confirmTime, transTime, 0, 0,
                0, trigSrc, dataType, "", false, fileNum, fileSize, livePhotoNum);
        }
    }

    /**
     * 解析到广播开始接收文件到传输结束，用于跨品牌文件传输打点
     *
     * @param brandType
     *            分享设备类型
     * @param result
     *            传输结果
     * @param revStartTime
     *            开始接收文件时间戳
     * @param revFinishTime
     *            连接成功时间戳
     * @param fileTypes
     *            文件类型
     * @param fileNum
     *            文件个数
     * @param fileSize
     *            文件总大小
     * @param isSameAccount
     *            是否是同账号传输
     */
    public static void reportDfxReceiveResult(int brandType, int result, long revStartTime, long revFinishTime,
                                              String[] fileTypes, int fileNum, long fileSize, boolean isSameAccount) {
        // This path never posts a normal transfer record, only a DFX record on failure.
        final int dataProto = 1;
        final String peerBrand;
        final int linkType;
        // Types 1, 2, 3 and 5 are reported as the local brand over link 1, and type 7 as
        // BRAND_APPLE over link 2. Any other type gets an empty brand and link 1, and is still
        // reported.
        if (brandType == 1 || brandType == 2 || brandType == 3 || brandType == 5) {
            peerBrand = BRAND_LOCAL;
            linkType = 1;
        } else if (brandType == 7) {
            peerBrand = BRAND_APPLE;
            linkType = 2;
        } else {
            peerBrand = "";
            linkType = 1;
        }
        final String remoteAppVersion = "";
        final int reportSide2 = 2; // 接收方
        final int livePhotoNum = 0;
        int dataFileType = CrossBrandBigDataUtils.getReceiveFileDataType(ElneDorApplication.a(), fileTypes);

        long nowTime = System.currentTimeMillis();
        int e2eTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        // Same split as reportReceiveFileResult, with the finish timestamp as the dividing point.
        // For example, start 1000, finish 4000 and now 4500 give e2e 3500, confirm 3000 and
        // transfer 500.
        if (revStartTime != 0) {
            e2eTime = (int)(nowTime - revStartTime);
            if (revFinishTime == 0) {
                confirmTime = e2eTime;
            } else {
                transTime = (int)(nowTime - revFinishTime);
                confirmTime = (int)(revFinishTime - revStartTime);
            }
        }
        final int result2Brand = CrossBrandBigDataUtils.convertConnectMode(result);

        // The peer type is mapped through getReportDevType, and the trigger is fixed at 8. Unlike
        // other receive paths, the caller's same-account flag is passed through.
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide2, peerBrand, getReportDevType(brandType),
                remoteAppVersion, linkType, e2eTime, 0, confirmTime, transTime, 0, 0,
                0, 8, dataFileType, "", isSameAccount, fileNum, fileSize, livePhotoNum);
        }
    }

    /**
     * 开始发现上报
     *
     * @param reportType 打点类型
     * @param result 错误码
     */
    public static void reportStartDiscover(int reportType, int result) {
        // The record carries the local state at the time of the call: brand, type, account value,
        // Wi-Fi and Bluetooth.
        int localDevType = CrossBrandBigDataUtils.getDeviceCharacteristicType();
        JSONObject data = new JSONObject();
        try {
            data.put(REPORT_TYPE_KEY, reportType); // 打点类型
            data.put(RESULT_CODE_KEY, result); // 错误码
            data.put(LOCAL_BRAND_KEY, BRAND_LOCAL); // 本地品牌
            data.put(LOCAL_DEV_TYPE_KEY, localDevType); // 本地设备类型
            data.put(IS_ACCOUNT_LOGGED_IN_KEY, CrossBrandBigDataUtils.getSpecialDeviceType()); // 账号登录状态
            data.put(WIFI_STATE_KEY, CrossBrandBigDataUtils.getWifiModeType()); // 本地设备wifi打开状态
            data.put(BT_STATE_KEY, CrossBrandBigDataUtils.getBluetoothState()); // 本地设备蓝牙打开状态
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "create reportStartDiscoverOrDiscovered json obj fail");
        }
        ElneDorLog.detailLog(TAG, "reportStartDiscoverOrDiscovered ->" + data);
        // Offset 0 through postReport gives id 991912000.
        postReport(EVENT_REPORT_START_DISCOVER, data);
    }

    /**
     * 停止发现上报
     *
     * @param reportType 打点类型
     * @param stopType 停止发现类型
     * @param errorCode 错误码
     */
    public static void reportStopDiscover(int reportType, int stopType, int errorCode) {
        // Only the stop reason and error code come from the caller. The rest describes the local
        // device.
        int localDevType = CrossBrandBigDataUtils.getDeviceCharacteristicType();
        JSONObject data = new JSONObject();
        try {
            data.put(REPORT_TYPE_KEY, reportType); // 打点类型
            data.put(STOP_TYPE_KEY, stopType); // 停止发现类型
            data.put(ERROR_CODE_KEY, errorCode); // 错误码
            data.put(LOCAL_BRAND_KEY, BRAND_LOCAL); // 本地品牌
            data.put(LOCAL_DEV_TYPE_KEY, localDevType); // 本地设备类型
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "create reportStopDiscoverOrDiscovered json obj fail");
        }
        ElneDorLog.detailLog(TAG, "reportStopDiscoverOrDiscovered ->" + data);
        // Offset 1 through postReport gives id 991912001.
        postReport(EVENT_REPORT_STOP_DISCOVER, data);
    }

    /**
     * 三方pc接收传输结果
     */
    public static void reportThirdPcReceiveResult(int brandType, int result, long revStartTime, long revFinishTime,
                                                  String[] fileTypes, int fileNum, long fileSize) {
        // Only type 7 (BRAND_APPLE) and type 6 (BRAND_WINDOWS) are reported. Any other type
        // returns without a log line.
        String peerBrand;
        if (brandType == 7) {
            peerBrand = BRAND_APPLE;
        } else if (brandType == 6) {
            peerBrand = BRAND_WINDOWS;
        } else {
            // 未适配的类型不打点
            return;
        }

        // The protocol is 1, the peer device type is 1, the link type is 2 and the same-account
        // flag is false, whatever the brand.
        final int dataProto = 1;
        final int peerDevType = 1;
        final String remoteAppVersion = "";
        final int linkType = 2;
        final int reportSide = 2; // 接收
        final int livePhotoNum = 0;
        final boolean isSameAccount = false;
        int dataType = CrossBrandBigDataUtils.getReceiveFileDataType(ElneDorApplication.a(), fileTypes);

        long nowTime = System.currentTimeMillis();
        int e2eTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        // Same timing split as the other receive paths. A zero start leaves every time at 0.
        if (revStartTime != 0) {
            e2eTime = (int)(nowTime - revStartTime);
            if (revFinishTime == 0) {
                confirmTime = e2eTime;
            } else {
                transTime = (int)(nowTime - revFinishTime);
                confirmTime = (int)(revFinishTime - revStartTime);
            }
        }
        final int result2Brand = CrossBrandBigDataUtils.convertConnectMode(result);

        // Both records carry a trigger of 0 and an empty session id.
        reportTransfer(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
            0, confirmTime, transTime, 0, 0,
            0, 0, dataType, "", isSameAccount, fileNum, fileSize, livePhotoNum);
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
                0, confirmTime, transTime, 0, 0,
                0, 0, dataType, "", isSameAccount, fileNum, fileSize, livePhotoNum);
        }
    }

    /**
     * 三方pc发送结果
     */
    public static void reportThirdPcSendResult(NearbyDevice device, SendBean sendBean,
                                               int result, long startTime, long connTime, long bleTime) {
        // The device is checked for null, but sendBean is used below without a check.
        if (device == null) {
            ElneDorLog.logError(TAG, "report third pc, device is null");
            return;
        }
        String peerBrand;
        // Type 7 becomes BRAND_APPLE and type 6 becomes BRAND_WINDOWS. Other types are logged and
        // skipped, with nothing posted.
        if (device.getDeviceType() == 7) {
            peerBrand = BRAND_APPLE;
        } else if (device.getDeviceType() == 6) {
            peerBrand = BRAND_WINDOWS;
        } else {
            // 未适配的类型不打点
            ElneDorLog.logError(TAG, "report third pc, wrong type");
            return;
        }

        final int dataProto = 1;
        final int reportSide = 1; // 发送
        final int result2Brand = result;
        final int peerDevType = 1;
        final String remoteAppVersion = "";
        final int linkType = 2;
        final int livePhotoNum = 0;
        // 传输结果
        List<Uri> uriList = sendBean.getUriList();
        // The file-count fallback matches reportSendFileResult: URI list size, then total number
        // when the send type is not -1, else 0.
        final int fileNum = uriList != null
            ? sendBean.getUriList().size() : sendBean.getSendType() != -1 ? (int)sendBean.getTotalNum() : 0;
        int dataType = CrossBrandBigDataUtils.getSendDataType(ElneDorApplication.a(), sendBean);

        int e2eTime = 0;
        int connectTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        long nowTime = System.currentTimeMillis();
        // Same three-stage split as reportSendFileResult. Times that lack their timestamps stay 0.
        if (startTime != 0) {
            e2eTime = (int)(nowTime - startTime);
            if (connTime == 0) {
                connectTime = e2eTime;
            } else if (bleTime == 0) {
                connectTime = (int)(connTime - startTime);
                confirmTime = (int)(nowTime - connTime);
            } else {
                connectTime = (int)(connTime - startTime);
                confirmTime = (int)(bleTime - connTime);
                transTime = (int)(nowTime - bleTime);
            }
        }

        // Same ordered trigger mapping as the iOS send path: NFC 7, g-sensor 8, third-party share
        // 4, otherwise 3.
        final int trigSrc = device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC
            ? 7 : device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR
            ? 8 : sendBean.getFromThirdShare()
            ? 4 : 3;

        // The total size comes straight from sendBean and is converted to KB by the builder.
        reportTransfer(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
            connectTime, confirmTime, transTime, 0, 0,
            0, trigSrc, dataType, "", false, fileNum, sendBean.getTotalSize(), livePhotoNum);
        if (result2Brand != 0) { // 传输失败
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
                connectTime, confirmTime, transTime, 0, 0,
                0, trigSrc, dataType, "", false, fileNum, sendBean.getTotalSize(), livePhotoNum);
        }
    }

    /**
     * 一碰传发送结果上报
     */
    public static void reportOneTouchSendResult(NearbyDevice device, SendBean sendBean,
                                               int result, long startTime, long connTime, long bleTime) {
        // A null device returns silently, without a log line.
        if (device == null) {
            return;
        }
        // Only g-sensor one-touch sends are reported. Every other trigger returns here before any
        // work.
        if (device.getTriggerType() != NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR) {
            return;
        }
        int deviceType = device.getDeviceType();
        String peerBrand;
        int linkType;
        // Uses the same brand and link mapping as reportDfxReceiveResult. An unmatched type still
        // reports with an empty brand.
        if (deviceType == 1 || deviceType == 2 || deviceType == 3 || deviceType == 5) {
            peerBrand = BRAND_LOCAL;
            linkType = 1;
        } else if (deviceType == 7) {
            peerBrand = BRAND_APPLE;
            linkType = 2;
        } else {
            // 未适配的类型
            peerBrand = "";
            linkType = 1;
        }

        final int dataProto = 1;
        final int reportSide = 1; // 发送
        final int result2Brand = result;
        final String remoteAppVersion = "";
        final int trigSrc = 8;
        final boolean isSameAccount = false;
        final int livePhotoNum = 0;
        // 传输结果
        final int fileNum = (int)sendBean.getTotalNum();
        int dataType = CrossBrandBigDataUtils.getSendDataType(ElneDorApplication.a(), sendBean);

        int e2eTime = 0;
        int connectTime = 0;
        int confirmTime = 0;
        int transTime = 0;
        long nowTime = System.currentTimeMillis();
        // The assignments are ordered differently but give the same values as
        // reportSendFileResult. For example, start 1000, connection 1500, BLE 1800 and now 3000
        // give 2000, 500, 300 and 1200.
        if (startTime != 0) {
            e2eTime = (int)(nowTime - startTime);
            if (connTime == 0) {
                connectTime = e2eTime;
            } else {
                if (bleTime == 0) {
                    connectTime = (int)(connTime - startTime);
                    confirmTime = (int)(nowTime - connTime);
                } else {
                    transTime = (int)(nowTime - bleTime);
                    connectTime = (int)(connTime - startTime);
                    confirmTime = (int)(bleTime - connTime);
                }
            }
        }
        // The peer type goes through getReportDevType. For example, device type 7 is reported as
        // 1.
        final int peerDevType = getReportDevType(device.getDeviceType());
        // Only failures are posted, as DFX records. A zero result produces no record at all.
        if (result != 0) {
            // 只上报失败的传输结果
            reportDfxTransferFailed(dataProto, result2Brand, reportSide, peerBrand, peerDevType, remoteAppVersion, linkType, e2eTime,
                connectTime, confirmTime, transTime, 0, 0,
                0, trigSrc, dataType, "", isSameAccount, fileNum, sendBean.getTotalSize(), livePhotoNum);
        }
    }

    /**
     * 上报传输结果
     *
     * @param protoType           协议类型
     * @param result              分享结果码
     * @param reportSide          打点方（1-发送方，2-接收方）
     * @param peerBrand           对端品牌
     * @param peerDevType         对端设备类型
     * @param remoteAppVersion    对端APP版本号
     * @param linkType            链路类型
     * @param e2eTime             端到端时延（单位ms）
     * @param connectTime         连接时延（单位ms）
     * @param confirmTime         确认时延（单位ms）
     * @param transTime           传输时延（单位ms）
     * @param bleTime             BLE时长（单位ms）
     * @param livePhotoConvertTimeAfterTrans 文件传输结束后livePhoto转码时延（单位ms）
     * @param livePhotoConvertTime           livePhotoConvert时延（单位ms）
     * @param trigSrc             触发类型
     * @param dataType            传输内容类型
     * @param sessionId           唯一会话id
     * @param isSameAccount       是否是同账号传输
     * @param fileNum             文件个数
     * @param fileSize            文件总大小
     * @param livePhotoNum        live photo个数
     */
    public static void reportTransfer(int protoType, int result, int reportSide, String peerBrand, int peerDevType,
        String remoteAppVersion, int linkType, int e2eTime, int connectTime, int confirmTime, int transTime,
        int bleTime, int livePhotoConvertTimeAfterTrans, int livePhotoConvertTime, int trigSrc,
        int dataType, String sessionId, boolean isSameAccount, int fileNum, long fileSize, int livePhotoNum) {
        // Builds the same field set as reportDfxTransferFailed, including the side-based brand
        // swap and the KB rounding. It differs only in its log text and in posting through
        // postReport.
        final int localDevType = CrossBrandBigDataUtils.getDeviceCharacteristicType();
        final boolean isSelfSide = reportSide == 1;
        JSONObject data = new JSONObject();
        String reportTag = protoType == PROTO_TYPE_IOS ? IOS_REPORT_TAG + " " : "";
        final long fileSizeKb = fileSize / 1024;
        try {
            // Same rounding as the DFX builder: 0 KB is reported as 1, and other values are
            // truncated and cast to int.
            int reportFileSize = fileSizeKb == 0 ? 1 : (int)fileSizeKb; // 不足1 KB时按1 KB上报
            // 传输结果
            data.put(PROTO_TYPE_KEY, protoType); // 协议类型
            data.put(RESULT_CODE_KEY, result); // 分享结果码
            data.put(REPORT_SIDE_KEY, reportSide); // 打点方
            data.put(SEND_BRAND_KEY, isSelfSide ? BRAND_LOCAL : peerBrand); // 发送方品牌
            data.put(RECV_BRAND_KEY, isSelfSide ? peerBrand : BRAND_LOCAL); // 接收方品牌
            data.put(SEND_DEV_TYPE_KEY, isSelfSide ? localDevType : peerDevType); // 发送方设备类型
            data.put(RECV_DEV_TYPE_KEY, isSelfSide ? peerDevType : localDevType); // 接收方设备类型
            data.put(REMOTE_APP_VERSION_KEY, remoteAppVersion); // 对端APP版本号
            data.put(LINK_TYPE_KEY, linkType); // 链路类型
            data.put(E2E_TIME_KEY, e2eTime); // 端到端时延,单位ms
            data.put(CONNECT_TIME_KEY, connectTime); // 连接时延,单位ms
            data.put(CONFIRM_TIME_KEY, confirmTime); // 确认时延,单位ms
            data.put(TRANS_TIME_KEY, transTime); // 传输时延,单位ms
            data.put(BLE_TIME_KEY, bleTime); // BLE时长,单位ms
            data.put(LIVE_PHOTO_CONVERT_TIME_AFTER_TRANS_KEY, livePhotoConvertTimeAfterTrans); // 文件传输结束后livePhoto转码时延,单位ms
            data.put(LIVE_PHOTO_CONVERT_TIME_KEY, livePhotoConvertTime); // livePhotoConvert时延,单位ms
            data.put(TRIG_SRC_KEY, trigSrc); // 触发类型
            data.put(DATA_TYPE_KEY, dataType); // 传输内容类型
            data.put(SESSION_ID_KEY, sessionId); // 唯一会话id
            // Device states are sampled now, when the record is built, so they can differ from the
            // state during the transfer.
            data.put(WIFI_STATE_KEY, CrossBrandBigDataUtils.getWifiModeType()); // wifi连接状态
            data.put(BT_STATE_KEY, CrossBrandBigDataUtils.getBluetoothState()); // 蓝牙连接状态
            data.put(IS_ACCOUNT_LOGGED_IN_KEY, CrossBrandBigDataUtils.getSpecialDeviceType()); // 账号登录状态
            data.put(IS_SAME_ACCOUNT_KEY, isSameAccount ? 2 : 1); // 是否同账号
            data.put(FILE_NUM_KEY, fileNum); // 文件个数
            data.put(FILE_SIZE_KEY, reportFileSize); // 文件总大小
            data.put(LIVE_PHOTO_NUM_KEY, livePhotoNum); // live photo个数
        } catch (JSONException e) {
            ElneDorLog.logError(TAG, reportTag + "create reportTransferResult json obj fail");
        }
        ElneDorLog.detailLog(TAG, reportTag + "reportTransferResult ->" + data);
        // Offset 2 through postReport gives id 991912002.
        postReport(EVENT_REPORT_TRANSFER, data);
    }

    /**
     * 上报消息，发送Event到子线程
     *
     * @param event 事件类型
     * @param data  要上报的数据
     */
    private static void postReport(int event, JSONObject data) {
        // Shares the lazy creation with postDfxReport, so whichever post runs first creates the
        // handler.
        if (sReportHandler == null) {
            ElneDorLog.logWarn(TAG, "sReportHandler is null, createReportHandler");
            createReportHandler();
        }
        // For example, EVENT_REPORT_STOP_DISCOVER becomes id 991912001. The message only queues
        // the data, and submission happens later on the reporter thread.
        sReportHandler.obtainMessage(event + LOG_TYPE_ID_RANGE, data).sendToTarget();
    }

    /**
     * 在打点子线程上报数据
     */
    static final class ReportHandler extends Handler {
        /**
         * Bound to the given looper. Messages are then handled one at a time on the thread that
         * owns it.
         */
        public ReportHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the reporter thread for each queued report. msg.what holds the summed event id.
         */
        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            // Anything other than a JSONObject is logged and dropped, so a null object is never
            // submitted.
            if (!(obj instanceof JSONObject)) {
                ElneDorLog.logError(TAG, "message obj isn't JSONObject");
                return;
            }
            // The id and JSON are combined by HiViewEx.byJson, and the result is handed to
            // HiViewEx.report on this background thread.
            HiViewEx.report(HiViewEx.byJson(msg.what, (JSONObject)obj));
        }
    }

    /**
     * 打点子线程
     */
    public static class ReporterThread extends HandlerThread {
        /**
         * Written only inside the synchronized getInstance. Volatile makes the published reference
         * visible to other threads.
         */
        private static volatile ReporterThread instance;

        /**
         * Private, so the only instance comes from getInstance. The thread carries the name
         * "ReporterThread".
         */
        private ReporterThread() {
            super("ReporterThread");
        }

        /**
         * Synchronized, so concurrent first calls create and start exactly one thread. Later calls
         * return that same started instance.
         */
        public static synchronized ReporterThread getInstance() {
            if (instance == null) {
                instance = new ReporterThread();
                // The thread is started before it is returned because HandlerThread.getLooper
                // returns null for a thread that is not alive.
                instance.start();
            }
            return instance;
        }

        /**
         * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
         * handler created from it is ready to receive messages.
         */
        public static Looper getInstanceLooper() {
            return getInstance().getLooper();
        }
    }
}
