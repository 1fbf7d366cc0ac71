/*
 * Handles incoming nearby file shares on the receiving side: the first offer, the user's accept or
 * reject, the transfer callbacks, optional iOS live-photo conversion and the final statistics.
 * onReceive2 registers each offer under a new session id in the shared maps, may start sender
 * authentication, and hands the preview to PreviewSessionManager. The user's choice comes back
 * through ReceiverNotification, whose onAccept starts the transfer with a ReceiveResultCallback
 * bound to that session. Success, error and status callbacks then close the session through
 * reportShareEnd, which consumes the stored share info and timestamps. The sender device, the
 * accepted receiver, the auth result and the lock-screen flags are single fields shared by all
 * sessions, so each new offer or accept overwrites them.
 */
package receive;

import app.link.LinkWithIosManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import app.card.MibeLorManager;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.FileTransferCallback;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.elnedor.ui.SwitchChannelTipsActivity;
import com.hihonor.android.elnedor.ui.PreviewSessionManager;
import com.hihonor.android.elnedor.ui.ReceiverNotificationManager;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.BasePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseShareInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.FileShareInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;
import com.hihonor.nearbysdk.NearbyDevice;
import com.motion.core.LivePhotoCore;

import app.capsule.CapsuleManager;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.CrossBrandBigDataReporter;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosTransBigDataReporter;
import app.elnedor.utils.OneStepShareUtils;
import app.elnedor.utils.SendFilesSizeUtil;
import app.elnedor.utils.SessionIdUtil;
import app.elnedor.utils.ThreadPoolUtil;
import app.elnedor.utils.VibratorUtil;

import app.brand.BrandComUtils;

import app.event.TalroRelInterfaceProxy;

import app.share.settings.SuperDeviceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden entry points (onReceive2, onReceiveCancel, onErrorBeforeConfirm,
 * onProfilePictureReceive) are called from outside. The owner must pair registerScreenReceivers
 * with unregisterScreenReceivers and call onDestroyClear when it tears down.
 */
public class ReceiverListener implements ChannelConfig {

    private static final String TAG = "ReceiverListener";
    /**
     * Decimal gigabyte of 1,000,000,000 bytes; the int product fits below the int limit of about
     * 2.147e9, so it does not overflow. cutWifiIfNeed compares the session file size with it:
     * 1,500,000,000 bytes qualifies, 999,999,999 does not.
     */
    private static final long GB = 1000 * 1000 * 1000;
    /**
     * Share metadata per session id, put in onReceive2 and removed by reportShareEnd;
     * canShareOneStep and applyKeyguardState read it while the session is still open.
     */
    private Map<String, BaseShareInfo> shareInfos = new HashMap<>();
    /**
     * Accept time per session, written in onAccept and consumed by reportShareEnd to compute the
     * duration; it is absent when the session ended before acceptance.
     */
    private Map<String, Long> receiveStartTimes = new ConcurrentHashMap<>();
    /**
     * Offer time per session, written in onReceive2 and removed by reportShareEnd. In the failure
     * branch its absence marks a session that was already reported, so a second end report for it
     * is dropped.
     */
    private Map<String, Long> sessionCreateTimes = new ConcurrentHashMap<>();
    private PreviewSessionManager sessionManager;
    /**
     * Given to PreviewSessionManager; the user's accept, reject and cancel choices for a previewed
     * session come back through it.
     */
    private PreviewSessionManager.ShareProgressListener notification = new ReceiverNotification();
    /**
     * Receiver of the most recently accepted session, moved here out of receiverSessions by
     * onAccept. onCancel, the shutdown receiver and the delayed error report use it, and the next
     * accept replaces it.
     */
    private IDTCPReceiver dtcpReceiver;
    private ShareAdapter adapter;
    private Context context;
    /**
     * Offers not yet accepted, keyed by session id. As a ConcurrentHashMap it lets the cancel,
     * error and destroy loops remove entries while iterating over it.
     */
    private ConcurrentHashMap<String, IDTCPReceiver> receiverSessions = new ConcurrentHashMap<>();
    /**
     * Share protocol reported by the sender per session; it selects the reporting path in
     * reportShareEnd and the iOS-only steps in onSuccess and onProgress.
     */
    private ConcurrentHashMap<String, String> sessionProtocols = new ConcurrentHashMap<>();
    /**
     * Sender of the latest offer, refreshed in each onReceive2 and read by every later callback,
     * whichever session that callback belongs to.
     */
    private NearbyDevice senderDevice;
    /**
     * True while an offer is previewed without authentication (startAuth returned false); the
     * keyguard receiver then shows or cancels the per-session notifications. Accept, reject and
     * cancel clear it.
     */
    private boolean waitingForUnlock = false;
    /**
     * Whether the device was unlocked since the last screen-off. It starts true so that the first
     * screen-off during a pending offer can show the notifications.
     */
    private boolean userPresent = true;
    /**
     * Last authentication outcome stored by authResultCallback; onSuccess scans the files when it
     * is true, and the share statistics receive it.
     */
    private boolean authResult = false;

    /**
     * Binds the singleton PreviewSessionManager to this listener's progress listener and to the
     * adapter as event listener; onReceive2 sets the progress listener again on each offer.
     */
    public ReceiverListener( ShareAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
        sessionManager = PreviewSessionManager.getInstance(context);
        sessionManager.setProgressListener(notification);
        sessionManager.setEventListener(adapter);
    }

    /**
     * Runs on accept, before the transfer starts. Transfers above GB, with an idle LAN and a
     * sender that is neither an "IOS"-protocol sender nor of device type 6 or 7, get the two Wi-Fi
     * modes in sequence and SendFilesSizeUtil enabled. Reject, cancel, success and error turn that
     * flag off again and report status 0. Separately, a current Wi-Fi mode of 2 is switched to
     * 1008 whatever the size.
     */
    private void cutWifiIfNeed() {
        int wifiMode = WifiManagerEx.getWifiMode(context);
        boolean lanIsBusy = adapter != null && adapter.isLanBusy();
        // A null sender never counts as iOS, so for an unknown sender only the size and LAN checks
        // decide.
        boolean isIosShare = senderDevice != null
                && ("IOS".equals(senderDevice.getShareProtocol())
                    || senderDevice.getDeviceType() == 6
                    || senderDevice.getDeviceType() == 7);
        if (senderDevice != null) {
            ElneDorLog.detailLog(TAG, "cutWifiIfNeed, sender devType: " + senderDevice.getDeviceType()
                    + ", proto: " + senderDevice.getShareProtocol());
        }
        // Example: a 2,000,000,000-byte session from a sender of device type 1 with protocol "MTA"
        // and an idle LAN passes all three checks; the same size from a sender of device type 6
        // does not.
        if (sessionManager.getFileSize() > GB && !lanIsBusy && !isIosShare) {
            ElneDorLog.detailLog(TAG, "cut wifi in onReceive");
            WifiManagerEx.setWifiMode(context, 1005);
            WifiManagerEx.setWifiMode(context, 1006);
            DataReport.reportDeviceStatus(2, 1);
            SendFilesSizeUtil.getInstance(context).setEnabled(true);
        }
        // The mode is read at the start of the method, before the two modes above are applied, so
        // this check sees the earlier value.
        if (wifiMode == 2) {
            WifiManagerEx.setWifiMode(context, 1008);
            ElneDorLog.detailLog(TAG, "onReceive, setWifiMode: 1008");
        }
    }

    /**
     * Maps a transfer status to an end report: 2004 is reported as event 3, 2007 only shows the
     * saving notification and keeps the session's statistics, and every other code, including the
     * -1 from onDestroyClear, is reported as event 1 with that code.
     */
    private void handleSessionEvent(String sessionId, int event) {
        switch (event) {
            case 2004:
                reportShareEnd(sessionId, 3, null, event);
                break;
            case 2007:
                showSavingState(sessionId);
                break;
            default:
                reportShareEnd(sessionId, 1, null, event);
                break;
        }
    }

    /**
     * Counts live-photo pairs announced in the offer: a ".heic" name counts when the same base
     * name with ".mov" is also present. Example: IMG_1.heic, IMG_1.mov, IMG_2.heic and IMG_3.mov
     * give 1. Repeated names collapse in the sets, and non-file share info or an empty list gives
     * 0.
     */
    private int getIosLivePhotoNum(BaseShareInfo baseShareInfo) {
        if (!(baseShareInfo instanceof FileShareInfo)) {
            ElneDorLog.logWarn(TAG, "[IOSTag] getIOSLivePhotoNum: parse baseShareInfo error.");
            return 0;
        }
        FileShareInfo fileShareInfo = (FileShareInfo) baseShareInfo;
        List<FileShareInfo.FileShareInfoItem> fileShareInfoItems = fileShareInfo.getFileItemList();
        // A null list and an empty list are treated alike, both giving 0.
        if (fileShareInfoItems == null || fileShareInfoItems.isEmpty()) {
            ElneDorLog.logWarn(TAG, "[IOSTag] getIOSLivePhotoNum: fileShareInfoItems is empty.");
            return 0;
        }
        Set<String> imageNameList = new CopyOnWriteArraySet<>();
        Set<String> videoList = new CopyOnWriteArraySet<>();
        for (FileShareInfo.FileShareInfoItem fileShareInfoItem : fileShareInfoItems) {
            if (fileShareInfoItem == null || TextUtils.isEmpty(fileShareInfoItem.getFileName())) {
                continue;
            }
            String fileName = fileShareInfoItem.getFileName();
            if (fileName.endsWith(".heic")) {
                imageNameList.add(fileName);
            } else if (fileName.endsWith(".mov")) {
                videoList.add(fileName);
            }
        }
        // Without at least one image and one video no pair can exist, so the matching loop is
        // skipped.
        if (imageNameList.isEmpty() || videoList.isEmpty()) {
            return 0;
        }
        ElneDorLog.logInfo(TAG, "[IOSTag] getIOSLivePhotoNum: imageNameList size: " + imageNameList.size()
                + ", mVideoList size: " + videoList.size());
        Set<String> pairedList = new CopyOnWriteArraySet<>();
        for (String curStr : imageNameList) {
            // Only the final extension is cut, so "a.b.heic" looks for "a.b.mov"; a name that is
            // just ".heic" leaves an empty base and is skipped.
            int index = curStr.lastIndexOf('.');
            if (index == -1) {
                continue;
            }
            String videoName = curStr.substring(0, index);
            if (TextUtils.isEmpty(videoName)) {
                continue;
            }
            videoName += ".mov";
            if (videoList.contains(videoName)) {
                pairedList.add(videoName);
            }
        }
        ElneDorLog.logInfo(TAG, "[IOSTag] getIOSLivePhotoNum: livePhoto num: " + pairedList.size());
        return pairedList.size();
    }

    /**
     * Returns "" when the sender cannot be resolved; otherwise the resolved device's Bluetooth
     * MAC.
     */
    private String getSenderBluetoothMac(IDTCPReceiver dtcpRecv) {
        NearbyDevice senderDevice = getSenderNearbyDevice(dtcpRecv);
        if (senderDevice == null) {
            return "";
        }
        return senderDevice.getBluetoothMac();
    }

    /**
     * Asks the remote receiver for its sender over IPC. A RemoteException or any other exception
     * is logged and gives null, as does a null receiver, so callers only need a null check.
     */
    private NearbyDevice getSenderNearbyDevice(IDTCPReceiver dtcpRecv) {
        NearbyDevice nearbyDevice = null;
        if (dtcpRecv == null) {
            return nearbyDevice;
        }
        try {
            nearbyDevice = dtcpRecv.getSenderDevice();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "getSenderNearbyDevice RemoteException");
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "getSenderNearbyDevice exception");
        }
        return nearbyDevice;
    }

    /**
     * Feeds the capsule UI with the sender, the file preview and the live-photo count for a new
     * offer, and ties the session id to the sender device.
     */
    private void sendPreviewInfo(BaseShareInfo baseShareInfo, IDTCPReceiver dtcpRecv, String sessionId) {
        if (baseShareInfo == null) {
            ElneDorLog.logError(TAG, "baseShareInfo is null");
            return;
        }
        BasePreviewInfo basePreviewInfo = baseShareInfo.getPreviewInfo();
        // A non-file preview, or one with no preview at all, sets no capsule data for this
        // session.
        if (!(basePreviewInfo instanceof BaseFilePreviewInfo)) {
            return;
        }
        // 判断发送端是否为iOS设备
        boolean isReceiveFromIOS = false;
        // Only the exact protocol "IOS" counts here; any other or an empty protocol gives a
        // live-photo count of 0.
        if (senderDevice != null && !TextUtils.isEmpty(senderDevice.getShareProtocol())) {
            isReceiveFromIOS = "IOS".equals(senderDevice.getShareProtocol());
        }
        int livePhotoNum = isReceiveFromIOS ? getIosLivePhotoNum(baseShareInfo) : 0;
        CapsuleManager.getInstance()
                .setReceiverInfo(senderDevice, (BaseFilePreviewInfo) basePreviewInfo, livePhotoNum, isReceiveFromIOS);
        CapsuleManager.getInstance().setSessionDevice(senderDevice, sessionId, true);
    }

    /**
     * True only for an existing directory whose listing succeeds and is empty. listFiles returns
     * null on an I/O error, which counts as not empty, as does a non-directory.
     */
    private boolean isEmptyDirectory(File nomediaFile) {
        if (nomediaFile != null && nomediaFile.isDirectory()) {
            File[] fileList = nomediaFile.listFiles();
            return fileList != null && fileList.length <= 0;
        } else {
            ElneDorLog.detailLog(".nomedia file is null or is not directory.");
            return false;
        }
    }

    /**
     * Completion of the asynchronous authentication started in startAuth. If the session has
     * already left receiverSessions (accepted, rejected, cancelled or failed) the result is
     * dropped; otherwise it is stored in authResult and the preview is shown with it.
     */
    private void authResultCallback(String sessionId, BaseShareInfo baseShareInfo, IDTCPReceiver dtcpRecv, boolean result) {
        ElneDorLog.detailLog(TAG, "authResultCallback = ", result);
        if (receiverSessions.get(sessionId) == null) {
            ElneDorLog.debugLog(TAG, "startAuth!The sessionid isn't in mReceiverListSession,may be remove from other method! = ", sessionId);
            return;
        }
        authResult = result;
        sessionManager.showPreviewReceiveFromShare(sessionId, baseShareInfo, dtcpRecv, result);
    }

    /**
     * A ".nomedia" entry makes the Android media scanner skip its folder, so the one in the save
     * directory is removed before a new receive. A directory is deleted only when empty, a plain
     * file whenever deletion succeeds. A missing entry returns quietly, while any other outcome,
     * including a SecurityException or a non-empty directory, ends at the error log.
     */
    private void cleanNomediaFile() {
        ElneDorLog.detailLog(TAG, "onReceive operateNomediaFile");
        String NoMediaFilePath = ShareUtils.getFileSavedDir() + File.separator + ".nomedia";
        File nomediaFile = new File(NoMediaFilePath);
        try {
            if (!nomediaFile.exists()) {
                return;
            }
            if (isEmptyDirectory(nomediaFile)) {
                if (nomediaFile.delete()) {
                    ElneDorLog.logWarn(TAG, "delete directory .nomedia success");
                    return;
                }
            } else {
                // A non-empty directory fails the isFile check here and stays in place.
                if (nomediaFile.isFile() && nomediaFile.delete()) {
                    ElneDorLog.logWarn(TAG, "delete file .nomedia success");
                    return;
                }
            }
        } catch (SecurityException e) {
            ElneDorLog.logError(TAG, "operateNomediaFile .nomedia error");
        }
        ElneDorLog.logError(TAG, "operateNomediaFile .nomedia failed ,isDirectory:" + nomediaFile.isDirectory());
    }

    /**
     * Shows (true) or cancels (false) the preview notification for each open session whose file
     * preview reports peer version 400 or higher. Sessions without share info, with a non-file
     * preview or with an older peer are left alone.
     */
    private void applyKeyguardState(boolean isShowNotification) {
        for (Map.Entry<String, BaseShareInfo> entry : shareInfos.entrySet()) {
            String sessionId = entry.getKey();
            BaseShareInfo baseShareInfo = entry.getValue();
            if (baseShareInfo == null) {
                continue;
            }
            BasePreviewInfo basePreviewInfo = baseShareInfo.getPreviewInfo();
            if (!(basePreviewInfo instanceof BaseFilePreviewInfo)) {
                continue;
            }
            BaseFilePreviewInfo fileInfo = (BaseFilePreviewInfo) basePreviewInfo;
            if (fileInfo.getPeerDtcpVersion() < 400) {
                continue;
            }
            if (isShowNotification) {
                ReceiverNotificationManager.getInstance(context).showPreviewReceive(sessionId, fileInfo, true);
            } else {
                ReceiverNotificationManager.getInstance(context).cancelNotify(sessionId);
            }
        }
    }

    /**
     * Success path: vibrates, stores the URIs before reportShareEnd so they are present during the
     * end report, then removes the session from receiverSessions, the session id registry and the
     * URI store.
     */
    private void onShareEnd(String sessionId, String[] uris) {
        ElneDorLog.detailLog(TAG, "shareEnd");
        VibratorUtil.vibrateSuccessMedium(ElneDorApplication.a());
        sessionManager.setUriList(sessionId, uris);
        // Event 0 (finished) with code 2, which the success branch forwards to the reporters and
        // the end screen.
        reportShareEnd(sessionId, 0, uris, 2);
        receiverSessions.remove(sessionId);
        SessionIdUtil.removeSession(sessionId);
        sessionManager.removeUriList(sessionId);
        ShareUtils.sendRecommendFileEvent(context.getApplicationContext(), "mobile");
    }

    // event: 0 finished, 1 failed, 2 rejected, 3 cancelled
    private void reportShareEnd(String sessionId, int event, String[] uris, int errorCode) {
        // The share info is removed here, so a later report for the same session finds no metadata
        // and falls back to an empty package, type "type" and zero counts.
        ElneDorLog.debugLog(TAG, "showEndWithBigdata sessionId = ", sessionId);
        BaseShareInfo baseShareInfo = shareInfos.remove(sessionId);
        String packageName = "";
        String type = "type";
        int num = 0;
        long size = 0;
        if (baseShareInfo != null) {
            BasePreviewInfo basePreviewInfo = baseShareInfo.getPreviewInfo();
            // Package, type, count and size stay at their defaults unless the session's share info
            // is present; type, count and size also need a file preview.
            packageName = basePreviewInfo.getSender();
            ElneDorLog.detailLog(TAG, "showEndWithBigdata BaseShareInfo = ", baseShareInfo);
            if (basePreviewInfo instanceof BaseFilePreviewInfo) {
                BaseFilePreviewInfo fileInfo = (BaseFilePreviewInfo) basePreviewInfo;
                type = fileInfo.getType();
                num = fileInfo.getFileNum();
                size = fileInfo.getFileSize();
            }
        }
        ElneDorLog.detailLog(TAG, "showEndWithBigdata num = ", num, "|size = ", size, "|event = ", event);
        // Both timestamps are consumed here, so in the failure branch a session is reported at
        // most once: a null create time means an earlier call already ran.
        Long startTime = receiveStartTimes.remove(sessionId);
        Long createTime = sessionCreateTimes.remove(sessionId);
        long endTime = System.currentTimeMillis();
        String protocol = sessionProtocols.get(sessionId);
        // Asked before the branch, since both branches feed one-touch state into the iOS and DFX
        // reports.
        boolean isOneTouch = TalroRelInterfaceProxy.getInstance().isCurrentTarget(sessionId);
        // Success: the reporter is chosen by protocol ("MTA", the iOS match, or the default
        // DataReport path, which needs an accept time); senders of device type 6 or 7 get an extra
        // report, then progress is forced to 100 before the end screen.
        if (event == 0) {
            if ("MTA".equals(protocol)) {
                CrossBrandBigDataReporter.reportReceiveFileResult(
                        packageName, errorCode,
                        (createTime != null ? createTime : 0),
                        (startTime != null ? startTime : 0),
                        uris, num, size);
            } else if (!TextUtils.isEmpty(protocol) && "IOS".endsWith(protocol)) {
                CrossBrandBigDataReporter.reportIOSReceiveFileResult(senderDevice, errorCode, uris, num, size,
                        isOneTouch ? 7 : 0);
            } else {
                // Without an accept time the default success report is left out; the end screen
                // below is still shown.
                if (startTime != null) {
                    DataReport.reportShareSuccess(type, num, size,
                            endTime - startTime, authResult, protocol);
                }
            }
            if (senderDevice != null
                    && (senderDevice.getDeviceType() == 7
                    || senderDevice.getDeviceType() == 6)) {
                CrossBrandBigDataReporter.reportThirdPcReceiveResult(senderDevice.getDeviceType(), errorCode,
                        (createTime != null ? createTime : 0),
                        (startTime != null ? startTime : 0),
                        uris, num, size);
            }
            sessionManager.throttleShowPreviewProgress(sessionId, 100, false);
            sessionManager.showShareEnd(sessionId, num, 0, errorCode,
                    TextUtils.isEmpty(protocol) ? "" : protocol);
        } else {
            // Failure, rejection or cancellation that was already reported returns before any UI
            // or cleanup.
            if (createTime == null) {
                ElneDorLog.logError(TAG, "showEndWithBigdata, have report before");
                return;
            }
            if ("MTA".equals(protocol)) {
                CrossBrandBigDataReporter.reportReceiveFileResult(packageName, errorCode, createTime,
                        (startTime != null ? startTime : 0),
                        uris, num, size);
            } else if (!TextUtils.isEmpty(protocol) && "IOS".endsWith(protocol)) {
                CrossBrandBigDataReporter.reportIOSReceiveFileResult(senderDevice, errorCode, uris, num, size,
                        isOneTouch ? 7 : 0);
            } else {
                // The duration is 0 when the session never reached onAccept, e.g. a rejected
                // offer. Example: accepted at 10,000 ms and failed at 12,500 ms gives 2,500.
                long duration = startTime != null ? (endTime - startTime) : 0;
                DataReport.reportShareFail(type, num, size, duration, errorCode, authResult, protocol);
                // Only event 1 adds the DFX failure report, and the one-touch DFX report only when
                // TalroRelInterfaceProxy marks this session as its current target.
                if (event == 1) {
                    DataReport.reportRecvFailForDfx(duration, errorCode);
                    if (isOneTouch) {
                        CrossBrandBigDataReporter.reportDfxReceiveResult(senderDevice.getDeviceType(), errorCode,
                                createTime, (startTime != null ? startTime : 0), uris, num, size, authResult);
                    }
                }
            }
            if (senderDevice != null
                    && (senderDevice.getDeviceType() == 7
                    || senderDevice.getDeviceType() == 6)) {
                CrossBrandBigDataReporter.reportThirdPcReceiveResult(senderDevice.getDeviceType(), errorCode,
                        createTime, (startTime != null ? startTime : 0), uris, num, size);
            }
            // The failure screen is used for events 1, 2 and 3 alike; only the error code
            // distinguishes them.
            sessionManager.showShareFailedEnd(sessionId, 0, num, errorCode);
        }
        // Common tail of both branches: marks the app idle, ends the sharing lifecycle and removes
        // the sender from the adapter's receive-device list.
        MemoryMonitor.getInstance().markElneDorIdle();
        ShareLifeManager.getInstance().shareFinish();
        if (senderDevice != null) {
            adapter.removeReceiveDevice(senderDevice);
        }
    }

    /**
     * Used for status 2007: shows the saving notification and releases the busy and sharing marks,
     * but leaves the statistics maps untouched; onStatus still removes the session from
     * receiverSessions and the id registry afterwards.
     */
    private void showSavingState(String sessionId) {
        ReceiverNotificationManager.getInstance(context).showSavingNotification(sessionId);
        ElneDorLog.detailLog(TAG, "showSavingState");
        MemoryMonitor.getInstance().markElneDorIdle();
        ShareLifeManager.getInstance().shareFinish();
    }

    /**
     * Null-guarded wrapper that passes the sender's device type and the outcome code to the
     * adapter.
     */
    private void tryRemoveSwitchChannelTips(int deviceType, int errorCode) {
        if (adapter == null) {
            ElneDorLog.logWarn(TAG, "tryRemoveSwitchChannelTips: mAdapter is null.");
            return;
        }
        adapter.tryRemoveSwitchChannelTips(context, deviceType, errorCode);
    }

    /**
     * Tears down every pending offer: each is removed, reported as a failure with code -1 and
     * rejected through the adapter; then switch-channel tips are cleared for the last sender and
     * the shared resource taken in onReceive2 is released.
     */
    public void onDestroyClear() {
        if (receiverSessions == null) {
            ElneDorLog.detailLog(TAG, "onDes rec null");
            return;
        }
        for (Map.Entry<String, IDTCPReceiver> entry : receiverSessions.entrySet()) {
            String sessionId = entry.getKey();
            // Removing inside the loop is allowed by the ConcurrentHashMap iterator, which does
            // not throw on concurrent changes.
            IDTCPReceiver receiver = receiverSessions.remove(sessionId);
            if (receiver == null) {
                ElneDorLog.debugLog(TAG, "IDTCPReceiver is null on onDestoryClear ! sessionId = ", sessionId);
                return;
            }
            ElneDorLog.debugLog(TAG, "receiver onDestoryClear =  ", sessionId);
            handleSessionEvent(sessionId, -1);
            adapter.rejectReceive(receiver);
        }
        if (senderDevice != null) {
            tryRemoveSwitchChannelTips(senderDevice.getDeviceType(), -1);
        }
        receiverSessions.clear();
        HnSyncUtil.releaseShareResource();
        ElneDorLog.detailLog(TAG, "onDestoryClear end");
    }

    /**
     * Registers for shutdown, screen-off and user-present broadcasts on the stored context;
     * unregisterScreenReceivers later removes them from the same context.
     */
    public void registerScreenReceivers() {
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(shutdownReceiver, shutdownFilter, Context.RECEIVER_EXPORTED);

        IntentFilter keyguardFilter = new IntentFilter();
        keyguardFilter.addAction(Intent.ACTION_SCREEN_OFF);
        keyguardFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(keyguardReceiver, keyguardFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * a call without prior registration only logs a warning; when the first call throws, the
     * second is not attempted.
     */
    public void unregisterScreenReceivers() {
        try {
            context.unregisterReceiver(shutdownReceiver);
            context.unregisterReceiver(keyguardReceiver);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logWarn(TAG, "screen receivers not registered");
        }
    }

    /**
     * On shutdown cancels the accepted transfer, if one exists; offers still waiting in
     * receiverSessions are not touched here.
     */
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                ElneDorLog.detailLog(TAG, "ACTION_SHUTDOWN");
                if (dtcpReceiver != null) {
                    adapter.cancelReceive(dtcpReceiver);
                }
            }
        }
    };

    /**
     * Drives the lock-screen notifications for offers shown without authentication. Example: with
     * an offer waiting, screen-off shows them and sets userPresent false; a second screen-off does
     * nothing; unlocking cancels them and sets userPresent true again.
     */
    private final BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                ElneDorLog.logWarn(TAG, "KeyguardReceiver intent is null");
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                ElneDorLog.detailLog(TAG, "Keyguard receive SCREENOFF", waitingForUnlock, userPresent);
                // Both flags are read before userPresent is cleared, so the notifications are
                // shown only on the first screen-off after an unlock.
                if (waitingForUnlock && userPresent) {
                    applyKeyguardState(true);
                }
                userPresent = false;
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                ElneDorLog.detailLog(TAG, "Keyguard receive USERPRESENT", waitingForUnlock, userPresent);
                userPresent = true;
                if (waitingForUnlock) {
                    applyKeyguardState(false);
                }
            } else {
                ElneDorLog.detailLog(TAG, "invalid action");
            }
        }
    };

    /**
     * Receives the user's decision from PreviewSessionManager for a previewed session.
     */
    private class ReceiverNotification implements PreviewSessionManager.ShareProgressListener {
        /**
         * Starts the accepted transfer. cutWifiIfNeed runs first; the receiver is then moved out
         * of receiverSessions into dtcpReceiver, so the cancel and error-before-confirm loops no
         * longer see it; and the accept time is stored before receiveFile so reportShareEnd can
         * measure the duration.
         */
        @Override
        public void onAccept(String sessionId) {
            if (receiverSessions == null || sessionId == null) {
                return;
            }
            cutWifiIfNeed();
            waitingForUnlock = false;
            MemoryMonitor.getInstance().markElneDorBusy();
            ShareLifeManager.getInstance().startSharing();
            // Replaces the shared dtcpReceiver even when another transfer is still running, so
            // onCancel and the shutdown receiver act on this newest one.
            dtcpReceiver = receiverSessions.remove(sessionId);
            ElneDorLog.detailLog(TAG, "ReceiverNotification onReceive dtcpRecv = ", dtcpReceiver);
            receiveStartTimes.put(sessionId, System.currentTimeMillis());
            adapter.receiveFile(new ReceiveResultCallback(sessionId), dtcpReceiver);
            ElneDorLog.detailLog(TAG, "onReceive resetTimeoutAlarm");
            ShareLifeManager.getInstance().resetTimeoutAlarm();
        }

        /**
         * Rejects a previewed offer: the receiver is taken out of receiverSessions and rejected,
         * the session is reported as event 2 and dropped from the id registry, then the sender's
         * profile status goes back to 0 by protocol.
         */
        @Override
        public void onReject(String sessionId) {
            ElneDorLog.detailLog(TAG, "onReject");
            if (SendFilesSizeUtil.getInstance(context).isEnabled()) {
                SendFilesSizeUtil.getInstance(context).setEnabled(false);
                DataReport.reportDeviceStatus(2, 0);
            }
            if (receiverSessions == null || sessionId == null) {
                return;
            }
            waitingForUnlock = false;
            IDTCPReceiver receiver = receiverSessions.remove(sessionId);
            adapter.rejectReceive(receiver);
            reportShareEnd(sessionId, 2, null, 0);
            SessionIdUtil.removeSession(sessionId);

            if (senderDevice == null) {
                ElneDorLog.logWarn(TAG, "onReject getSenderDevice is null");
                return;
            }
            // "MTA" senders use the share-to-other profile update keyed by summary, "IOS" senders
            // update nothing, and every other protocol uses the profile update keyed by Bluetooth
            // MAC.
            if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
                SuperDeviceManager.getInstance().updateShare2otherProfileStatus(senderDevice.getShareProtocol(),
                        0, senderDevice.getSummary(), "source", 0);
            } else if (TextUtils.equals("IOS", senderDevice.getShareProtocol())) {
                ElneDorLog.logInfo(TAG, "onReject share with ios, no need update profile");
            } else {
                SuperDeviceManager.getInstance().updateHonorProfileStatus(0,
                        senderDevice.getBluetoothMac(), "sink");
            }
            // The adapter schedules its unregister only for a known, non-empty, non-iOS protocol
            // while it is listening; onSuccess and onError repeat this rule.
            if (!TextUtils.isEmpty(senderDevice.getShareProtocol()) && !"IOS".equals(senderDevice.getShareProtocol())) {
                if (adapter != null && adapter.isListeningState()) {
                    adapter.scheduleUnregisterReceiver();
                } else {
                    ElneDorLog.logWarn(TAG, "receiver receiver mAdapter == null ");
                }
            }
        }

        /**
         * Cancels the accepted transfer through the shared dtcpReceiver rather than a session
         * lookup, so it acts on the most recently accepted receiver; the session is reported as
         * event 3 with code 1.
         */
        @Override
        public void onCancel(String sessionId) {
            ElneDorLog.detailLog(TAG, "ReceiverNotification onCancel dtcpRecv = ", dtcpReceiver);
            if (SendFilesSizeUtil.getInstance(context).isEnabled()) {
                SendFilesSizeUtil.getInstance(context).setEnabled(false);
                DataReport.reportDeviceStatus(2, 0);
            }
            ElneDorLog.detailLog(TAG, "set wifi mode 0 in onCancel");
            waitingForUnlock = false;
            adapter.cancelReceive(dtcpReceiver);
            reportShareEnd(sessionId, 3, null, 1);
            SessionIdUtil.removeSession(sessionId);

            if (senderDevice == null) {
                ElneDorLog.logWarn(TAG, "onCancel getSenderDevice is null");
                return;
            }
            tryRemoveSwitchChannelTips(senderDevice.getDeviceType(), 1);
            if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
                SuperDeviceManager.getInstance().updateShare2otherProfileStatus(senderDevice.getShareProtocol(),
                        0, senderDevice.getSummary(), "source", 0);
            } else if (TextUtils.equals("IOS", senderDevice.getShareProtocol())) {
                ElneDorLog.logInfo(TAG, "onCancel share with ios, no need update profile");
            } else {
                SuperDeviceManager.getInstance().updateHonorProfileStatus(0,
                        senderDevice.getBluetoothMac(), "sink");
            }
        }
    }

    /**
     * Entry for a new offer. In half-folded mode the offer is refused at once: a one-touch offer
     * through TalroRelInterfaceProxy, any other after MibeLorManager's prompt is shown.
     */
    @Override
    public void onReceive2(BaseShareInfo baseShareInfo, IDTCPReceiver dtcpRecv) {
        if (ShareUtils.isFoldScreenHalfMode()) {
            ElneDorLog.logWarn(TAG, "isVertFoldOuterScreen !");
            if (TalroRelInterfaceProxy.getInstance().isOneTouchReceiver(dtcpRecv)) {
                TalroRelInterfaceProxy.getInstance().cancelReceive();
            } else {
                if (context != null) {
                    MibeLorManager.getInstance().show(context);
                }
            }
            if (adapter != null) {
                adapter.rejectReceive(dtcpRecv);
                return;
            }
        }
        // Offers that TalroRelInterfaceProxy marks for rejection are refused before any session
        // state is created.
        if (TalroRelInterfaceProxy.getInstance().isNeedRejectReceive(dtcpRecv) &&
                adapter != null) {
            ElneDorLog.logInfo(TAG, "isOtNeedRejectRecv");
            adapter.rejectReceive(dtcpRecv);
            return;
        }
        // A new offer cancels the adapter's pending unregister, which reject, success and error
        // may have scheduled.
        if (adapter != null && adapter.isListeningState()) {
            adapter.cancelPendingUnregister();
        } else {
            ElneDorLog.logWarn(TAG, "onReceiver mAdapter == null ");
        }
        MemoryMonitor.getInstance().markElneDorBusy();
        ShareLifeManager.getInstance().startSharing();
        // Runs before the transfer so the save directory holds no ".nomedia" entry when files
        // arrive.
        cleanNomediaFile();
        // Reacquires the singleton and reattaches the progress listener, so the decision for this
        // offer reaches ReceiverNotification.
        sessionManager = PreviewSessionManager.getInstance(context);
        sessionManager.setProgressListener(notification);

        String sessionId = SessionIdUtil.createId();
        ElneDorLog.debugLog(TAG, "onReceiver ", sessionId, "|dtcpRecv = ", dtcpRecv);
        // Held for the share; onSuccess and onDestroyClear release it.
        HnSyncUtil.applyShareResource(1800000L);
        // All three maps are filled before startAuth: authResultCallback checks receiverSessions,
        // and reportShareEnd needs shareInfos and sessionCreateTimes.
        receiverSessions.put(sessionId, dtcpRecv);
        shareInfos.put(sessionId, baseShareInfo);
        sessionCreateTimes.put(sessionId, System.currentTimeMillis());

        // Overwrites the shared sender with this offer's sender; every later callback, for any
        // session, reads this value.
        senderDevice = getSenderNearbyDevice(dtcpRecv);
        String sharedProtocol = "";
        if (senderDevice != null) {
            sharedProtocol = senderDevice.getShareProtocol();
            ElneDorLog.logInfo(TAG, "[IOSTag] onReceiver: sender sharedProtocol: " + sharedProtocol);
            // The iOS receive-start time is keyed by the sender's summary; onSuccess records the
            // finish time under the same key.
            if ("IOS".equals(sharedProtocol) && !TextUtils.isEmpty(senderDevice.getSummary())) {
                IosTransBigDataReporter.getInstance().setStartRecvTimestamp(senderDevice.getSummary(), System.currentTimeMillis());
            }
            // No protocol is stored for an unknown sender, so later protocol checks for this
            // session see null.
            sessionProtocols.put(sessionId, sharedProtocol);
        } else {
            ElneDorLog.logWarn(TAG, "[IOSTag] onReceiver: get sender sharedProtocol failed.");
        }
        // When authentication is not started, the preview is shown directly with false and
        // waitingForUnlock is set; when it is started, authResultCallback shows the preview later.
        // The receiverSessions check skips the preview if the session was removed in the meantime.
        if (!startAuth(dtcpRecv, sessionId, baseShareInfo, "IOS".equals(sharedProtocol))) {
            if (receiverSessions.get(sessionId) == null) {
                ElneDorLog.debugLog(TAG, "onReceiver! The sessionid isn't in mReceiverListSession,may be remove" +
                                " from other method! = ", sessionId);
                return;
            }
            waitingForUnlock = true;
            sessionManager.showPreviewReceiveFromShare(sessionId, baseShareInfo, dtcpRecv, false);
        }
        // Capsule data is set even when the preview was skipped above.
        if (CapsuleManager.isCapsuleSupported()) {
            sendPreviewInfo(baseShareInfo, dtcpRecv, sessionId);
        }
        if (senderDevice == null) {
            ElneDorLog.logWarn(TAG, "onReceiver getSenderDevice is null");
            return;
        }
        // The sender is added to the adapter's receive list, which reportShareEnd, onReceiveCancel
        // and onErrorBeforeConfirm clear again, and its profile status is set to 1 by protocol.
        adapter.addReceiveDevice(senderDevice);
        if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
            SuperDeviceManager.getInstance().updateShare2otherProfileStatus(senderDevice.getShareProtocol(),
                    1, senderDevice.getSummary(), "source", 2);
        } else if (TextUtils.equals("IOS", senderDevice.getShareProtocol())) {
            ElneDorLog.logInfo(TAG, "onReceiver share with ios, no need update profile");
        } else {
            SuperDeviceManager.getInstance().updateHonorProfileStatus(1,
                    senderDevice.getBluetoothMac(), "sink");
        }
    }

    /**
     * Returns true only when adapter.startAuth does; false means the caller must show the preview
     * itself. False comes for iOS senders (skipAuth), null arguments, a sender string whose second
     * "##" part is the out-device marker, an unknown sender and "MTA" senders.
     */
    public boolean startAuth(IDTCPReceiver dtcpRecv, String sessionId, BaseShareInfo baseShareInfo,
        boolean skipAuth) {
        if (skipAuth) {
            ElneDorLog.logInfo(TAG, "[IOSTag] startAuth: skip auth.");
            return false;
        }
        if (dtcpRecv == null) {
            ElneDorLog.logError(TAG,"startAuth, dtcpRecv is null");
            return false;
        }
        if (baseShareInfo == null) {
            ElneDorLog.logError(TAG,"startAuth, baseShareInfo is null");
            return false;
        }
        if (sessionId == null) {
            ElneDorLog.logError(TAG, "startAuth, sessionId is null");
            return false;
        }
        // Example: a sender string "Pad##<marker>" with the marker constant is trimmed to "Pad" in
        // the preview info, and authentication is skipped; "Pad" alone splits into one part and
        // continues.
        if (baseShareInfo.getPreviewInfo() != null && baseShareInfo.getPreviewInfo().getSender() != null) {
            String[] senders = baseShareInfo.getPreviewInfo().getSender().split("##");
            if (senders != null && senders.length > 1 && senders[1].equals("HONOR_SHARE_OUT_DEVICE")) {
                baseShareInfo.getPreviewInfo().setSender(senders[0]);
                return false;
            }
        }
        if (senderDevice == null) {
            ElneDorLog.logError(TAG,"startAuth, senderDevice is null");
            return false;
        }
        if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
            ElneDorLog.logWarn(TAG,"startAuth, mta no need auth");
            return false;
        }
        // The callback carries the session, share info and receiver so authResultCallback can show
        // the right preview once the result arrives.
        return adapter.startAuth(senderDevice,
            (result) ->authResultCallback(sessionId, baseShareInfo, dtcpRecv, result));
    }

    /**
     * The sender cancelled before the user decided. Every pending session is removed and gets a
     * 102 dispatch, but only the one whose binder equals dtcpRecv's is reported, as a cancel
     * through handleSessionEvent(2004). Then the sender, looked up again from dtcpRecv rather than
     * the shared field, leaves the adapter's list and its profile status is reset.
     */
    @Override
    public void onReceiveCancel(IDTCPReceiver dtcpRecv) {
        if (dtcpRecv == null) {
            ElneDorLog.logError(TAG, "onReceiveCancel, dtcpRecv is null");
            return;
        }
        ElneDorLog.detailLog(TAG, "onReceiveCancel is call ");
        for (Map.Entry<String, IDTCPReceiver> entry : receiverSessions.entrySet()) {
            ElneDorLog.debugLog(TAG, "receiver cancel before onReceive sessionId =  ", entry);
            String sessionId = entry.getKey();
            IDTCPReceiver receiver = receiverSessions.remove(sessionId);
            if (receiver == null) {
                ElneDorLog.debugLog(TAG, "IDTCPReceiver is null on onReceiveCancel ! sessionId = ", sessionId);
                return;
            }
            // Binders are compared because two proxy objects can refer to the same remote
            // receiver, while asBinder gives the shared underlying binder.
            if (dtcpRecv.asBinder().equals(receiver.asBinder())) {
                ElneDorLog.debugLog(TAG, "receiver cancel before onReceive sessionId =  ", sessionId);
                handleSessionEvent(sessionId, 2004);
            }
            TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId, 102, 0, null);
        }
        NearbyDevice senderDevice = getSenderNearbyDevice(dtcpRecv);
        if (senderDevice == null) {
            ElneDorLog.logWarn(TAG, "onReceiveCancel getSenderDevice is null");
            return;
        }
        adapter.removeReceiveDevice(senderDevice);
        if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
            SuperDeviceManager.getInstance().updateShare2otherProfileStatus(senderDevice.getShareProtocol(),
                    0, senderDevice.getSummary(), "source", 0);
        } else if (TextUtils.equals("IOS", senderDevice.getShareProtocol())) {
            ElneDorLog.logInfo(TAG, "onReceiveCancel share with ios, no need update profile");
        } else {
            SuperDeviceManager.getInstance().updateHonorProfileStatus(0,
                    senderDevice.getBluetoothMac(), "sink");
        }
    }

    /**
     * Same flow as onReceiveCancel for an error before the user's decision: the matching session
     * is reported through handleSessionEvent with the error, so 2004 becomes a cancel, 2007 a
     * saving notice and any other code a failure; each removed session is dispatched as 103 with
     * the code.
     */
    @Override
    public void onErrorBeforeConfirm(IDTCPReceiver dtcpRecv, int error) {
        if (dtcpRecv == null) {
            ElneDorLog.logError(TAG, "onErrorBeforeConfirm, dtcpRecv is null");
            return;
        }
        ElneDorLog.detailLog(TAG, "onErrorBeforeConfirm is call ");
        for (Map.Entry<String, IDTCPReceiver> entry : receiverSessions.entrySet()) {
            String sessionId = entry.getKey();
            IDTCPReceiver receiver = receiverSessions.remove(sessionId);
            if (receiver == null) {
                ElneDorLog.debugLog(TAG, "IDTCPReceiver is null on onErrorBeforeConfirm ! sessionId = ", sessionId);
                return;
            }
            if (dtcpRecv.asBinder().equals(receiver.asBinder())) {
                ElneDorLog.debugLog(TAG, "receiver error before onReceive sessionId =  ", sessionId);
                handleSessionEvent(sessionId, error);
            }
            TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId, 103, error, null);
        }
        NearbyDevice senderDevice = getSenderNearbyDevice(dtcpRecv);
        if (senderDevice == null) {
            ElneDorLog.logWarn(TAG, "onErrorBeforeConfirm getSenderDevice is null");
            return;
        }
        adapter.removeReceiveDevice(senderDevice);
        if (TextUtils.equals("MTA", senderDevice.getShareProtocol())) {
            SuperDeviceManager.getInstance().updateShare2otherProfileStatus(senderDevice.getShareProtocol(), 0,
                    senderDevice.getSummary(), "source", 0);
        } else if (TextUtils.equals("IOS", senderDevice.getShareProtocol())) {
            ElneDorLog.logInfo(TAG, "onErrorBeforeConfirm share with ios, no need update profile");
        } else {
            SuperDeviceManager.getInstance().updateHonorProfileStatus(0,
                    senderDevice.getBluetoothMac(), "sink");
        }
    }

    /**
     * Passes the sender's picture bytes to PreviewSessionManager, creating and wiring the manager
     * first if the field is null.
     */
    @Override
    public void onProfilePictureReceive(byte[] bytes) {
        ElneDorLog.logInfo(TAG, "onProfilePictureReceive");
        if (bytes == null) {
            ElneDorLog.logWarn(TAG, "onProfilePictureReceive - bytes is null");
        }
        ElneDorLog.logInfo(TAG, "onProfilePictureReceive - save head bytes icon: " + bytes);
        if (sessionManager == null) {
            sessionManager = PreviewSessionManager.getInstance(context);
            sessionManager.setProgressListener(notification);
        }
        sessionManager.showProfilePicture(bytes);
    }

    /**
     * Transfer callbacks for one accepted session, created in onAccept with its session id;
     * statistics and cleanup go through the outer class's shared maps for that id.
     */
    private class ReceiveResultCallback implements FileTransferCallback {
        private String sessionId;
        private Handler handler;
        /**
         * Set once the iOS link capsule has been found and removed, so onProgress stops looking
         * for it.
         */
        private boolean progressReported = false;

        ReceiveResultCallback(String sessionId) {
            super();
            this.sessionId = sessionId;
            // Bound to the main looper, so the delayed failure report from onError runs on the
            // main thread 100 ms after onError returns.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ElneDorLog.logInfo(TAG, "onHandleMessage :" + msg.what);
                    // 10: delayed error report posted by onError
                    if (msg.what == 10) {
                        if (!(msg.obj instanceof Integer)) {
                            ElneDorLog.logWarn(TAG, "msg.obj invalid");
                            return;
                        }
                        int error = (Integer) msg.obj;
                        // After onAccept the session is normally already gone from
                        // receiverSessions, so the MAC lookup falls back to the shared
                        // dtcpReceiver; reportShareEnd reports event 1 with the original error.
                        IDTCPReceiver dtcpRecv = receiverSessions.remove(sessionId);
                        reportShareEnd(sessionId, 1, null, error);
                        SessionIdUtil.removeSession(sessionId);
                        SuperDeviceManager.getInstance().updateHonorProfileStatus(0,
                                getSenderBluetoothMac(dtcpRecv != null ? dtcpRecv : dtcpReceiver), "sink");
                    }
                }
            };
        }

        /**
         * Left empty: total length and speed do not feed any UI or report in this listener.
         */
        @Override
        public void onTotalFileLength(long size) {
        }

        @Override
        public void onSpeed(int speed) {
        }

        /**
         * Finishes a completed transfer. For "IOS" sessions it records timestamps and converts
         * HEIC/MOV pairs into live photos, replacing the URIs before anything else uses them; then
         * come capsule paths, the media scan, the end report, unregister scheduling, dispatch 104
         * and the switch-channel tips.
         */
        @Override
        public void onSuccess(String[] uris) {
            String sharedProtocol = sessionProtocols.get(sessionId);
            ElneDorLog.detailLog(TAG, "onSuccess, sessionId: " + sessionId + ", sharedProtocol: " + sharedProtocol);
            if (!TextUtils.isEmpty(sharedProtocol) && "IOS".equals(sharedProtocol)) {
                long recvTimestamp = System.currentTimeMillis();
                if (senderDevice != null && !TextUtils.isEmpty(senderDevice.getSummary())) {
                    IosTransBigDataReporter.getInstance().setRecvFinishTimestamp(senderDevice.getSummary(), recvTimestamp);
                }
                // Each converted pair removes two URIs and adds one, so the drop equals the number
                // of live photos made. Example: 5 URIs with 2 converted pairs become 3, and 5 - 3
                // = 2 is recorded.
                int imageNum = uris == null ? 0 : uris.length;
                uris = processIosUris(uris);
                int imageNumFinal = uris == null ? 0 : uris.length;
                long livePhotoConvertEndTimestamp = System.currentTimeMillis();
                if (senderDevice != null && !TextUtils.isEmpty(senderDevice.getSummary())) {
                    // Conversion time is measured from the finish timestamp taken above to the end
                    // of processIosUris, in milliseconds cast to int.
                    IosTransBigDataReporter.getInstance().setLivePhotoConvertTimeAfterTrans(
                            senderDevice.getSummary(),
                            (int) (livePhotoConvertEndTimestamp - recvTimestamp));
                    IosTransBigDataReporter.getInstance().setLivePhotoNum(senderDevice.getSummary(),
                            imageNum - imageNumFinal);
                }
                // Receives the already converted list, so it sees the exported JPGs rather than
                // their HEIC and MOV sources.
                LinkWithIosManager.getInstance().generateNewNote(uris);
            }
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().setReceiveFilePathList(uris);
            }
            if (SendFilesSizeUtil.getInstance(context).isEnabled()) {
                SendFilesSizeUtil.getInstance(context).setEnabled(false);
                DataReport.reportDeviceStatus(2, 0);
            }
            ElneDorLog.detailLog(TAG, "receiver onSuccess");
            // The media scan is left out only for a one-step share from an unauthenticated sender;
            // with authResult true, or when a one-step share does not apply, the files are
            // scanned.
            if (!canShareOneStep(uris) || authResult) {
                ElneDorLog.detailLog(TAG, "start to scanFile");
                MediaScannerConnection.scanFile(context, uris, null, null);
            }
            // Releases the resource applied in onReceive2 for this share.
            HnSyncUtil.releaseShareResource();
            onShareEnd(sessionId, uris);
            if (!TextUtils.isEmpty(sharedProtocol) && !"IOS".equals(sharedProtocol)) {
                if (adapter != null && adapter.isListeningState()) {
                    adapter.scheduleUnregisterReceiver();
                } else {
                    ElneDorLog.logWarn(TAG, "onSuccess mAdapter == null ");
                }
            }
            // One-touch code 104 is sent after the session has been reported and removed by
            // onShareEnd.
            TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId, 104, 0, null);
            if (senderDevice != null) {
                tryRemoveSwitchChannelTips(senderDevice.getDeviceType(), 0);
            }
        }

        /**
         * Import callbacks refresh the busy and sharing marks like onProgress, so the app stays
         * marked busy while received data is imported.
         */
        @Override
        public void onImportStarted() {
            ElneDorLog.detailLog(TAG, "Start import data.");
            MemoryMonitor.getInstance().markElneDorBusy();
            ShareLifeManager.getInstance().startSharing();
            sessionManager.notifyCallbackInBackground();
        }

        /**
         * Import progress goes to the preview with the flag true, while transfer progress in
         * onProgress passes false.
         */
        @Override
        public void onImportProgress(int percent) {
            ElneDorLog.detailLog(TAG, "Import progress percent :", percent);
            MemoryMonitor.getInstance().markElneDorBusy();
            ShareLifeManager.getInstance().startSharing();
            sessionManager.throttleShowPreviewProgress(sessionId, percent, true);
        }

        /**
         * Does the immediate user feedback (capsule, vibration) and posts message 10 carrying the
         * error, so the session's end report runs 100 ms later on the main thread; dispatch 103
         * and the tips removal happen right away.
         */
        @Override
        public void onError(int error, int originErrorCode) {
            ElneDorLog.logWarn(TAG, "onError" + error + ", originErrorCode " + originErrorCode);
            if (SendFilesSizeUtil.getInstance(context).isEnabled()) {
                SendFilesSizeUtil.getInstance(context).setEnabled(false);
                DataReport.reportDeviceStatus(2, 0);
            }
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().updateCapsuleByError(context, error, senderDevice, false);
            }
            VibratorUtil.vibrateFail(context);
            ElneDorLog.detailLog(TAG, "receiver onError");
            // Message.obtain reuses a pooled message; the error is boxed into obj, which
            // handleMessage checks for an Integer.
            Message msg = Message.obtain();
            msg.what = 10;
            msg.obj = error;
            handler.sendMessageDelayed(msg, 100L);
            getSenderNearbyDevice(dtcpReceiver);
            if (senderDevice != null) {
                // Same unregister rule as onReject and onSuccess: only a known, non-empty, non-iOS
                // protocol schedules it.
                if (!TextUtils.isEmpty(senderDevice.getShareProtocol())
                        && !"IOS".equals(senderDevice.getShareProtocol())) {
                    if (adapter != null && adapter.isListeningState()) {
                        adapter.scheduleUnregisterReceiver();
                    } else {
                        ElneDorLog.logWarn(TAG, "receiver onError mAdapter == null ");
                    }
                }
            } else {
                ElneDorLog.logError(TAG, "receiver onError mSenderDevice == null ");
            }
            TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId, 103, error, null);
            if (senderDevice != null) {
                tryRemoveSwitchChannelTips(senderDevice.getDeviceType(), error);
            }
        }

        /**
         * Status 2012 may only open the switch-channel tips screen and returns without ending the
         * session. Any other status ends it: tips removed, handleSessionEvent maps the code, then
         * the session is dropped and 105 dispatched. Example: 2004 is reported as event 3, 2007
         * only shows the saving notification.
         */
        @Override
        public void onStatus(int status) {
            ElneDorLog.detailLog(TAG, "onStatus = ", status);
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().updateCapsuleByStatus(context, status, senderDevice, true);
            }
            if (status == 2012) {
                boolean isStatusValid = BrandComUtils.getShouldShowSwitchChannelDialog(context);
                // The tips are held back for a known sender of any type other than 6 or 7; a null
                // sender passes this check and may still see them.
                if (senderDevice != null
                        && senderDevice.getDeviceType() != 6
                        && senderDevice.getDeviceType() != 7) {
                    ElneDorLog.logInfo(TAG, "isNeedShowSwitchChannelTips: not need show, devType = "
                            + senderDevice.getDeviceType());
                    return;
                }
                if (isStatusValid) {
                    // The global setting is written before the activity starts;
                    // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it to start an
                    // activity from a context that is not an Activity.
                    Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);
                    Intent intent = new Intent(context, SwitchChannelTipsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("OpType", 0);
                    context.startActivity(intent);
                }
                return;
            }
            if (status == 2004) {
                ElneDorLog.detailLog(TAG, "receiver sendCancel");
            }
            if (senderDevice != null) {
                tryRemoveSwitchChannelTips(senderDevice.getDeviceType(), status);
            }
            handleSessionEvent(sessionId, status);
            // Removed after the report so handleSessionEvent still runs with the session present
            // in the shared maps.
            receiverSessions.remove(sessionId);
            SessionIdUtil.removeSession(sessionId);
            TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId, 105, status, null);
        }

        /**
         * Each progress tick refreshes the busy and sharing marks, the capsule progress and
         * notification, and the throttled preview progress.
         */
        @Override
        public void onProgress(int process) {
            MemoryMonitor.getInstance().markElneDorBusy();
            ShareLifeManager.getInstance().startSharing();
            CapsuleManager.getInstance().setProgressValue(process, true);
            // For "IOS" sessions the link capsule is removed once; progressReported turns true
            // only after a capsule id of 0 or more was found, so the lookup repeats on later ticks
            // until then.
            if (!progressReported) {
                String sharedProtocol = sessionProtocols.get(sessionId);
                if (!TextUtils.isEmpty(sharedProtocol) && "IOS".equals(sharedProtocol)) {
                    int connectedId = CapsuleManager.getInstance().getIosConnectedId("recv-onProgress");
                    if (connectedId >= 0) {
                        ElneDorLog.logInfo(TAG, "[IOSTag] onProgress: remove ios link capsule.");
                        CapsuleManager.getInstance().removeCapsuleById(connectedId);
                        progressReported = true;
                    }
                }
            }
            CapsuleManager.getInstance().showCapsuleNotification(ElneDorApplication.a(),
                    CapsuleManager.CapsuleStatus.RECEIVER_RECEIVING, senderDevice, true);
            sessionManager.throttleShowPreviewProgress(sessionId, process, false);
        }

        /**
         * Merges a HEIC cover and a MOV video into exportFilePath through LivePhotoCore, with the
         * cover taken at timestamp 0. Returns exportFilePath only when initCore and
         * exportLivePhoto both return 0, otherwise "", which processIosUris treats as a failed
         * conversion.
         */
        private String exportLivePhoto(String exportFilePath, String coverPath, String videoPath) {
            if (TextUtils.isEmpty(exportFilePath) || TextUtils.isEmpty(coverPath) || TextUtils.isEmpty(videoPath)) {
                ElneDorLog.logWarn(TAG, "createLivePhoto: exportFilePath or coverPath or videoPath is empty.");
                return "";
            }
            LivePhotoCore livePhotoCore = new LivePhotoCore();
            int ret = livePhotoCore.initCore(context);
            ElneDorLog.logInfo(TAG, "createLivePhoto: initCore ret: " + ret);
            if (ret != 0) {
                return "";
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("videoPath", videoPath);
                jsonObject.put("coverPath", coverPath);
                jsonObject.put("exportPath", exportFilePath);
                // The parameters go to LivePhotoCore as one JSON string with these four keys.
                jsonObject.put("coverTimeStampMs", 0);
                long begin = System.currentTimeMillis();
                ret = livePhotoCore.exportLivePhoto(jsonObject.toString());
                ElneDorLog.logInfo(TAG, "exportLivePhoto ret:" + ret + ", cost time:" + (System.currentTimeMillis() - begin));
                if (ret == 0) {
                    return exportFilePath;
                }
            } catch (JSONException jsonExp) {
                ElneDorLog.logError(TAG, "test export live photo jsonExp fail:" + jsonExp.getMessage());
            }
            return "";
        }

        /**
         * True only when exactly one file arrived, the device is unlocked, PreviewSessionManager
         * holds a result callback, the session's preview is media with peer version 400 or more
         * and the file is not an APK. Example: one photo from a peer reporting 410 qualifies; two
         * photos, or one from a peer reporting 399, do not.
         */
        private boolean canShareOneStep(String[] uris) {
            if (uris == null) {
                ElneDorLog.detailLog(TAG, "uri is null, return");
                return false;
            }
            if (sessionManager.isKeyguardLocked() || sessionManager.getReceiveResultCallback() == null) {
                ElneDorLog.detailLog(TAG, "getReceiveResultCallback is null or user is not present");
                return false;
            }
            int fileNum = uris.length;
            BaseShareInfo baseShareInfo = shareInfos.get(sessionId);
            // Share info is looked up by this callback's session id; onShareEnd has not yet
            // removed it at this point in onSuccess.
            if (baseShareInfo != null && fileNum == 1) {
                BasePreviewInfo basePreviewInfo = baseShareInfo.getPreviewInfo();
                if (!(basePreviewInfo instanceof MediaPreviewInfo)) {
                    ElneDorLog.detailLog(TAG, "Not Media Type");
                    return false;
                }
                MediaPreviewInfo mediaPreviewInfo = (MediaPreviewInfo) basePreviewInfo;
                if (mediaPreviewInfo.getPeerDtcpVersion() < 400) {
                    ElneDorLog.detailLog(TAG, "not suppor shareOneStep");
                    return false;
                }
                if (OneStepShareUtils.isApkFile(uris[0])) {
                    return false;
                }
                return true;
            }
            ElneDorLog.detailLog(TAG, "baseShareInfo is null or length Mismatch");
            return false;
        }

        /**
         * Deletes the source HEIC and MOV of a converted pair; it runs on the thread pool, off the
         * thread that runs onSuccess.
         */
        private static void cleanLivePhotoTemps(String imagePath, String videoPath) {
            CommTransUtils.deleteFile(imagePath);
            CommTransUtils.deleteFile(videoPath);
        }

        /**
         * Reports with a fixed type 2; the counts are in files, so callers pass the pair counts
         * doubled.
         */
        private static void reportLivePhotoResult(int result, int totalConvertNum, int successConvertNum) {
            CrossBrandBigDataReporter.reportLivePhotoConvertResult(result, 2,
                    totalConvertNum, successConvertNum);
        }

        /**
         * Replaces each received HEIC/MOV pair with one exported live-photo JPG path. Pairs match
         * by full path up to the last dot: "/d/IMG_1.heic" with "/d/IMG_1.mov" exports
         * "/d/IMG_1.jpg". Converted JPGs are appended at the end, their sources removed from the
         * list and deleted in the background; unconverted pairs stay. The original array is
         * returned when nothing converted.
         */
        private String[] processIosUris(String[] uris) {
            ElneDorLog.detailLog(TAG, "start process received IOS Uris");
            // 空列表直接返回
            if (uris == null || uris.length == 0) {
                ElneDorLog.logWarn(TAG, "IOS Uris is null or empty.");
                return uris;
            }

            // A mutable copy, so additions and removals leave the caller's array unchanged.
            List<String> recFileUris = new ArrayList<>(Arrays.asList(uris));
            Set<String> imageUriList = new CopyOnWriteArraySet<>();
            Set<String> videoUriList = new CopyOnWriteArraySet<>();
            // A URI is collected when it contains the extension anywhere in the string, not only
            // at its end.
            for (String uri : recFileUris) {
                if (uri.contains(".heic")) {
                    imageUriList.add(uri);
                }
                if (uri.contains(".mov")) {
                    videoUriList.add(uri);
                }
            }
            if (imageUriList.isEmpty() || videoUriList.isEmpty()) {
                ElneDorLog.logWarn(TAG, "imageUriList or videoUriList is empty.");
                return uris;
            }

            Set<String> livePhotoList = new CopyOnWriteArraySet<>();
            Map<String, String> mapLiveImgToHeic = new ConcurrentHashMap<>();
            Map<String, String> mapLiveImgToMov = new ConcurrentHashMap<>();
            int heicNum = 0;
            for (String imageUri : imageUriList) {
                // The last dot of the whole path is used, so the MOV must sit in the same folder
                // with the same base name.
                int url = imageUri.lastIndexOf('.');
                if (url == -1) {
                    continue;
                }
                String prefixPath = imageUri.substring(0, url);
                if (TextUtils.isEmpty(prefixPath)) {
                    continue;
                }
                String movUri = prefixPath + ".mov";
                if (!videoUriList.contains(movUri)) {
                    continue;
                }
                // The export target sits beside the HEIC with a ".jpg" extension, and it is also
                // the key of both maps.
                String jpgImagePath = prefixPath + ".jpg";
                livePhotoList.add(jpgImagePath);
                mapLiveImgToHeic.put(jpgImagePath, imageUri);
                mapLiveImgToMov.put(jpgImagePath, movUri);
                heicNum++;
            }
            // 至少配对成功1个HEIC-MOV文件时才上报
            int convertHeicNum = 0;
            // Exports run one after another on the calling thread, so onSuccess waits until every
            // pair has been tried.
            for (String livePhoto : livePhotoList) {
                String heicPath = mapLiveImgToHeic.get(livePhoto);
                String movPath = mapLiveImgToMov.get(livePhoto);
                String result = exportLivePhoto(livePhoto, heicPath, movPath);
                if (TextUtils.isEmpty(result)) {
                    continue;
                }
                // The JPG is added only after a successful export, so a failed pair keeps its HEIC
                // and MOV in the result.
                recFileUris.add(result);
                // Remove resources when already create new Live Photo.
                recFileUris.remove(heicPath);
                recFileUris.remove(movPath);
                ThreadPoolUtil.getInstance().execute(() -> cleanLivePhotoTemps(heicPath, movPath));
                convertHeicNum++;
            }
            // Effectively final copies, since the lambda below may only capture such variables.
            int finalHeicNum = heicNum;
            int finalConvertHeicNum = convertHeicNum;
            ElneDorLog.logInfo(TAG, "processReceivedIOSUris: createLivePhoto Num: " + convertHeicNum);
            // Result 0 only when every matched pair converted, else -1. Example: 3 pairs with 2
            // exported gives -1 with totals 6 and 4.
            if (heicNum > 0) {
                int result = finalConvertHeicNum == finalHeicNum ? 0 : -1;
                ThreadPoolUtil.getInstance().execute(() -> reportLivePhotoResult(result, finalHeicNum * 2,
                        finalConvertHeicNum * 2));
            }
            // Returning the input array when nothing converted keeps the caller's URI count, so
            // the live-photo number recorded in onSuccess is 0.
            if (convertHeicNum == 0) {
                return uris;
            } else {
                String[] recUris = recFileUris.toArray(new String[recFileUris.size()]);
                ElneDorLog.logInfo(TAG, "processReceivedIOSUris: recFileUris Num: " + recUris.length);
                return recUris;
            }
        }

        /**
         * For each existing directory, creates an empty ".outside" file unless one exists. The
         * separator is added only when the path has no trailing one, so "/a/b" and "/a/b/" both
         * give "/a/b/.outside". Non-directories are logged and skipped; the caller checks
         * extraUris for null.
         */
        private void createOutsideFiles(String[] extraUris) {
            for (int i = 0; i < extraUris.length; i++) {
                File file = new File(extraUris[i]);
                if (file.exists() && file.isDirectory()) {
                    String nomediaFilePath = extraUris[i];
                    if (nomediaFilePath.endsWith(File.separator)) {
                        nomediaFilePath += ".outside";
                    } else {
                        nomediaFilePath += (File.separator + ".outside");
                    }
                    File nomediaFile = new File(nomediaFilePath);
                    if (!nomediaFile.exists()) {
                        try {
                            nomediaFile.createNewFile();
                        } catch (IOException e) {
                            ElneDorLog.logError(TAG, "Create outside file error.");
                        }
                    }
                } else {
                    ElneDorLog.logError(TAG, "File not exist or not dir.");
                }
            }
        }

        /**
         * Asks the media provider package to scan the save folder through a broadcast that only
         * receivers holding the SCAN_FOLDER permission can get.
         */
        private void sendScanFolderBroadcast() {
            if (context == null) {
                ElneDorLog.logError(TAG, "Receiver send scan folder context is null.");
                return;
            }
            ElneDorLog.detailLog(TAG, "Send broadcast to scan folder.");
            Uri uri = Uri.parse("content://" + ShareUtils.getFileSavedDir());
            if (uri == null) {
                ElneDorLog.logError(TAG, "Get uri for file fail.");
                return;
            }
            Intent intent = new Intent();
            intent.setAction("hihonor.intent.action.MEDIA_SCANNER_SCAN_FOLDER");
            intent.setData(uri);
            intent.setPackage("com.android.providers.media");
            context.sendBroadcast(intent, "com.android.providers.media.permission.SCAN_FOLDER");
        }

        /**
         * Another success entry carrying resolved paths: it sets the capsule paths, writes the
         * ".outside" markers for send type 2, requests a folder scan, then reuses onSuccess, which
         * sets the capsule paths again with the possibly converted URIs. A null FileUris stops
         * before any success handling.
         */
        @Override
        public void onFilesResolved(int sendType, String[] FileUris, String[] extraUris) {
            ElneDorLog.detailLog(TAG, "On Success sendType = ", sendType);
            if (FileUris == null) {
                ElneDorLog.logError(TAG, "Param uri is invalid.");
                return;
            }
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().setReceiveFilePathList(FileUris);
            }
            // Markers are written before the folder scan is requested, so they already exist when
            // the scan is asked for.
            if (sendType == 2 && extraUris != null) {
                createOutsideFiles(extraUris);
            }
            // Ask the media provider to scan the save folder.
            sendScanFolderBroadcast();
            // Continue with the normal success handling.
            onSuccess(FileUris);
        }
    }
}
