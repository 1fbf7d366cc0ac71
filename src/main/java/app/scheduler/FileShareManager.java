/*
 * Runs the share-on-touch flow for one device, which acts as sender or receiver of files, text,
 * links or app data. Touch and device events (onNfcTouchEvent, onTouchWaiting, onTriggered and the
 * collector callbacks) pick a role, store the peer bundle in oneTouchBundle, and either wait for
 * the app's data (onShareEvent, then sendFile) or register a receive listener. Link, sender and
 * receiver status callbacks move sendState and receiveState forward, and removeSendState or
 * removeReceiveState resets them. Progress and results go as JSON messages to the task-service
 * handler and as command codes to the UI, and pending handler messages act both as timeouts and as
 * state flags.
 */
package app.scheduler;

import onetouch.share.TouchCallback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.card.MibeLorManager;
import app.card.OneTouchCapsuleManager;

import app.log.OneTouchLog;
import app.log.TalroRelThread;
import app.log.OtShareUtils;
import app.log.ShareFileUtils;

import app.onetouch2.OneTouchInstance;

import app.res3.StringRes;

import app.share.ShareData;

import com.hihonor.android.talrorel.TalroRelTaskService;

import onetouch.share.TalroRelManager;

import device.collect.UncertainDeviceCollector;

import animation.AnimationCallback;

import record.TouchRecordHelper;

import state.CapsuleStatus;
import state.ReceiveState;
import state.SendState;
import state.TriggerType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一触分享的文件发送与接收状态管理.
 */
public class FileShareManager implements TouchCallback,
    UncertainDeviceCollector.CollectCallback {
    private static final String TAG = "FileShareManager";
    /**
     * Handler message codes. Each one is a pending timeout. Several methods also call hasMessages
     * on them as a state test: a queued MSG_DEVICE_FINDING_TIMEOUT means this device is still a
     * sender waiting for its peer or its data.
     */
    private static final int MSG_DEVICE_FINDING_TIMEOUT = 1;
    private static final int MSG_START_SEND_TIMEOUT = 2;
    private static final int MSG_WAITING_SEND_TIMEOUT = 3;    // invoke honorShare.sendFile timeout
    private static final int MSG_WAITING_RECEIVE_TIMEOUT = 4;
    private static final int MSG_IOS_CONNECTING_TIMEOUT = 5;
    private static final int MSG_RECV_CONFIRM_TIMEOUT = 6;
    private static final int MSG_REJECT_RECV_TIMEOUT = 7;
    /**
     * Local role. removeSendState falls back to ROLE_RECEIVER, and the sender and receiver status
     * handlers ignore events unless devRole matches their side.
     */
    private static final int ROLE_NONE = 0;
    private static final int ROLE_SENDER = 1;
    private static final int ROLE_RECEIVER = 2;

    /**
     * Timeout lengths in milliseconds. For example, a sender that touches but finds no peer ends
     * after 15000 ms with error -1200001.
     */
    private static final int DEVICE_FINDING_TIMEOUT = 15000;
    private static final int START_SEND_TIMEOUT = 8000;
    /**
     * First delay of MSG_START_SEND_TIMEOUT, set in makeHonorShareWaitingSend. onAppStatus status
     * 1 can replace it with a value the app supplies.
     */
    private static final int SHARE_TEMP_DATA_WAIT_DELAY = 3000;
    private static final int WAITING_RECEIVE_TIMEOUT = 12000;
    /**
     * Delay for MSG_IOS_CONNECTING_TIMEOUT. handleLinkStatus restarts it on link status 1001 and
     * 1002, so each of those updates gives the peer another 30000 ms.
     */
    private static final int WAITING_RECEIVE_TIMEOUT_FOR_IOS = 30000;
    /**
     * Receive-confirm budget, counted from receiveStartTime. MIN_CONFIRM_DELAY is the floor on
     * what remains (see handleLinkStatus case 1006).
     */
    private static final int RECV_CONFIRM_TIMEOUT = 15000;
    private static final int MIN_CONFIRM_DELAY = 3000;
    /**
     * How long bizTaskBundle is kept after a receive was blocked by another task. When it expires,
     * clearRejectRecvTimeout drops it.
     */
    private static final int REJECT_RECEIVE_TIMEOUT = 6000;
    /**
     * Platform value that isOneTouchReceive and isNeedRejectRecvOneTouchDev compare against.
     * Devices on this platform skip the device-id match.
     */
    private static final String IOS = "IOS";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FileShareManager sInstance;
    private final Handler handler;
    private final UncertainDeviceCollector collector;
    private final Context context;
    private final ShareServiceProxy shareHelper;
    /**
     * Set on each trigger from the decided role. It gates handleSendStatusChange,
     * onReceiverStatusChange, handleLinkStatus and cancelWaitShareTaskOnSender.
     */
    private int devRole = ROLE_NONE;
    private ShareCallback animationCallback;
    /**
     * touchId is the id of the current task. lastTouchId holds the id it had before the latest
     * trigger. When the two differ, the earlier task is still open and gets its finish notice from
     * the code that displaces it.
     */
    private int touchId;
    private int lastTouchId;
    /**
     * True while a sendFile call has failed and not yet been retried. The onConnected listener in
     * tryBindHonorShareService resends only when this is set, and removeSendState clears it.
     */
    private boolean sendPending = false;
    private ReceiveState receiveState = ReceiveState.IDLE;
    private SendState sendState = SendState.IDLE;
    /**
     * Capsule notification waiting to be shown. onAnimationEnd shows and clears it. Code that
     * finishes while no animation runs shows its own notification at once.
     */
    private CapsuleStatus confirmStatus;
    /**
     * Data the app asked to share. onShareEvent can store it early while device finding is still
     * pending, and makeHonorShareWaitingSend then sends it. removeSendState clears it after
     * revoking any gallery provider grant.
     */
    private ShareData shareData;
    /**
     * Receive session id from receiver status 101. It is passed to confirmReceive, rejectReceive
     * and cancelReceive, and status 106 compares against it.
     */
    private String sessionId;
    /**
     * Set when processShareData writes a temp text file. removeSendState deletes the temp share
     * files only when it is set.
     */
    private boolean hasTempFile = false;
    /**
     * Time the current receive wait started. handleLinkStatus 1006 works out the remaining confirm
     * time from it.
     */
    private long receiveStartTime = 0;
    /**
     * Peer device bundle for the current task, read for Summary, SummaryMac, TriggerType,
     * DeviceType and the certainty flags. Both remove*State methods set it to null.
     */
    private Bundle oneTouchBundle;
    /**
     * Written only by checkOtherOneTouchBizTask for a touch-triggered receiver. Cleared by
     * clearRejectRecvTimeout on the next touch event or after REJECT_RECEIVE_TIMEOUT.
     */
    private Bundle bizTaskBundle = null; // 受阻设备

    /**
     * Runs once, through getInstance. The context given on that first call is kept for the whole
     * process.
     */
    private FileShareManager(Context context) {
        this.context = context;
        this.shareHelper = ShareServiceProxy.getInstance(context);
        // All timeouts and all tasks posted to handler run on this looper. The shared
        // TalroRelThread looper is preferred, and a dedicated HandlerThread is started only when
        // it is absent.
        if (TalroRelThread.getThreadLooper() != null) {
            this.handler = new SendStateHandler(TalroRelThread.getThreadLooper());
        } else {
            HandlerThread handlerThread = new HandlerThread("FileShareManager");
            handlerThread.start();
            this.handler = new SendStateHandler(handlerThread.getLooper());
        }
        this.animationCallback = new ShareCallback();
        this.collector = new UncertainDeviceCollector(context, this);
    }

    /**
     * Enters the waiting-receive state for a peer. Any pending sender wait is dropped first, and
     * an older task still open under lastTouchId is finished.
     */
    private void processTouchDeviceFoundOnReceiver(Bundle devBundle) {
        // A queued device-finding timeout means this device was waiting as sender. Becoming
        // receiver cancels that wait and drops any data already stored for it.
        boolean isWaitingSend = handler.hasMessages(MSG_DEVICE_FINDING_TIMEOUT);
        if (isWaitingSend) {
            handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200001);
            }

            // 释放状态时需要同步删除提供给图库的Uri权限
            if (shareData != null) {
                // The stored data may hold a gallery URI grant. That grant is revoked before
                // shareData is dropped.
                clearGalleryAppProvider(shareData);
                shareData = null;
            }
        }

        oneTouchBundle = devBundle;
        // A receive wait that was already running belongs to the previous touch. It is closed with
        // -1200002 only if its id differs from the current one.
        if (receiveState == ReceiveState.WAITING_RECEIVE) {
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200002);
            }
        }
        receiveState = ReceiveState.WAITING_RECEIVE;

        // When a sender wait was pending, setWaitingTouchDevFound had already started a bind if
        // one was needed, so the method goes straight on. Otherwise an unready service is bound
        // first, and the listener's onConnected calls makeHonorShareWaitingReceive because
        // receiveState is now WAITING_RECEIVE.
        if (!shareHelper.isServiceReady(true) && !isWaitingSend) {
            OneTouchLog.debug(TAG, "processTouchDeviceFoundOnReceiver, bindWidgetService");
            tryBindHonorShareService();
        } else {
            makeHonorShareWaitingReceive();
        }
    }

    /**
     * Sets WAITING_SEND for the peer, cancels any device-finding wait and any receive wait, and
     * then starts the send wait. The state is set first so that a bind started here resumes
     * through onConnected.
     */
    private void processTouchDeviceFoundOnSender(Bundle devBundle) {
        oneTouchBundle = devBundle;
        sendState = SendState.WAITING_SEND;
        OneTouchLog.info(TAG, "processTouchDeviceFoundOnSender: set send state:" + sendState + ", touchId:" + touchId);
        boolean isWaitingSend = handler.hasMessages(MSG_DEVICE_FINDING_TIMEOUT);
        if (isWaitingSend) {
            handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200001);
            }
        }

        // The receiver side is released explicitly here, not through removeReceiveState, so the UI
        // command and the reset of oneTouchBundle in that method do not run. oneTouchBundle has
        // just been set for sending.
        if (receiveState == ReceiveState.WAITING_RECEIVE) {
            handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200002);
            }
            receiveState = ReceiveState.IDLE;
            shareHelper.unregisterReceiverListener();
            shareHelper.releaseConnection(ROLE_RECEIVER);
        }

        if (!shareHelper.isServiceReady(true) && !isWaitingSend) {
            OneTouchLog.debug(TAG, "processTouchDeviceFoundOnSender, bindWidgetService");
            tryBindHonorShareService();
        } else {
            makeHonorShareWaitingSend();
        }
    }

    /**
     * Sends the stored shareData to the peer in oneTouchBundle. It is called from onShareEvent
     * after the preview has been sent to the UI.
     */
    private void sendFileForGSensor() {
        // The error code shows which input was missing. A null shareData gives -1300001 and the
        // no-file capsule, a null shareHelper gives -1300003, and a null oneTouchBundle gives
        // -1300002 with no capsule.
        if (shareData == null || shareHelper == null || oneTouchBundle == null) {
            OneTouchLog.info(TAG, "share: send file for g-sensor return by null");
            int errCode = -1300002;
            CapsuleStatus confirmStatus = null;
            if (shareData == null) {
                errCode = -1300001;
                confirmStatus = CapsuleStatus.ONE_TOUCH_NO_FILE;
            } else if (shareHelper == null) {
                errCode = -1300003;
            }
            finishSendWithError(touchId, errCode, confirmStatus);
            return;
        }

        OneTouchLog.info(TAG, "share: send file for g-sensor");
        // Must run before sendFile, because for link and app-data types it puts the generated temp
        // file URI at the front of the URI list.
        processShareData();
        boolean ret = shareHelper.sendFile(oneTouchBundle, shareData);
        // A failed sendFile leaves sendPending set. onServiceConnected retries the send when
        // sendState is SENDING and clears the flag when the retry succeeds.
        sendPending = !ret;
        if (ret) {
            callbackStartSend(touchId);
        }
    }

    /**
     * Starts the 15-second wait for a peer after this device touched as sender. Any queued wait
     * for a peer and any receive wait left from the previous touch are cancelled, and tasks still
     * open under lastTouchId are finished.
     */
    private void setWaitingTouchDevFound() {
        // Binding only starts here. The listener resumes the send wait once
        // processTouchDeviceFoundOnSender has set WAITING_SEND.
        if (!shareHelper.isServiceReady(true)) {
            OneTouchLog.debug(TAG, "setWaitingTouchDevFound, bindWidgetService");
            tryBindHonorShareService();
        }
        if (handler.hasMessages(MSG_DEVICE_FINDING_TIMEOUT)) {
            handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200001);
            }
        }

        if (receiveState == ReceiveState.WAITING_RECEIVE) {
            handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
            if (lastTouchId != touchId) {
                notifyShareTaskFinish(lastTouchId, 1, -1200002);
            }
            removeReceiveState();
        }
        // Expiry is handled in SendStateHandler as finishSendWithError(-1200001, wait-send-timeout
        // capsule). Finding a peer or cancelling removes the message before it fires.
        handler.sendEmptyMessageDelayed(MSG_DEVICE_FINDING_TIMEOUT, DEVICE_FINDING_TIMEOUT);
        OneTouchLog.info(TAG, "setWaitingTouchDevFound");
    }

    /**
     * Binds the share service with a listener that resumes whatever was deferred while the service
     * was not ready. The listener reads the current state fields, so it works at the time of
     * connection, not at the time of the call.
     */
    private void tryBindHonorShareService() {
        ShareServiceProxy.ConnectionListener connectionListener = new ShareServiceProxy.ConnectionListener() {
            @Override
            public void onDisconnected() {
                OneTouchLog.debug(TAG, "processOnSender, onServiceDisconnected");
            }

            @Override
            public void onConnected() {
                OneTouchLog.debug(TAG, "tryBindHonorShareService, onServiceConnected");
                // WAITING_SEND and WAITING_RECEIVE each re-run their setup step. SENDING retries a
                // failed sendFile only when sendPending is set and data is present.
                if (sendState == SendState.WAITING_SEND) {
                    OneTouchLog.info(TAG, "has waiting send");
                    makeHonorShareWaitingSend();
                }
                if (sendState == SendState.SENDING) {
                    OneTouchLog.info(TAG, "has sending");
                    if (sendPending && shareData != null) {
                        boolean ret = shareHelper.sendFile(oneTouchBundle, shareData);
                        sendPending = !ret;
                        // The retry replaces any start-send timeout with a fresh 8000 ms
                        // MSG_WAITING_SEND_TIMEOUT. That timeout is removed when sender status
                        // 1000 arrives.
                        handler.removeMessages(MSG_START_SEND_TIMEOUT);
                        handler.removeMessages(MSG_WAITING_SEND_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_WAITING_SEND_TIMEOUT, START_SEND_TIMEOUT);
                        if (ret) {
                            callbackStartSend(touchId);
                        }
                    }
                }
                if (receiveState == ReceiveState.WAITING_RECEIVE) {
                    OneTouchLog.info(TAG, "has waiting receive");
                    makeHonorShareWaitingReceive();
                }
            }
        };
        shareHelper.bindWidgetService(connectionListener);
    }

    /**
     * Tells the task service to drop a touch task that is no longer valid. Like the other callback
     * helpers, it posts a JSON string to TalroRelTaskService's handler and does nothing when that
     * handler is null.
     */
    private void callbackClearInvalidTouchTask(int touchId) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackClearInvalidTouchTask");
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                tHandler.sendMessage(tHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_CLEAR_INVALID_TOUCH_TASK.getMsgCode(),
                        json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackClearInvalidTouchTask: " + e.getMessage());
            }
        }
    }

    /**
     * Reports that the send link connected. It is called on sender status value 1002 next to
     * recordConnected.
     */
    private void callbackSendConnected(int touchId) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackStartSend");
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                tHandler.sendMessage(tHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_TASK_SEND_CONNECTED.getMsgCode(),
                        json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackWaitingSend: JSONException");
            }
        }
    }

    /**
     * Posts the final result of a task to the task service and writes a record of it. state 1
     * carries a failure code, 2 is used on success and 3 on cancel or other ends.
     */
    private void notifyShareTaskFinish(int touchId, int state, int errCode) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                json.put("state", state);
                json.put("errCode", errCode);
                tHandler.sendMessage(tHandler.obtainMessage(
                    TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_TASK_RESULT.getMsgCode(),
                    json.toString()));
            } catch (JSONException e) {
                OneTouchLog.error(TAG, "notifyShareTaskFinish: JSONException");
            }
        }
        // Only state-1 errors at or below -1000000, other than -1200001, count as failures. For
        // example, (1, -1300001) calls recordFailure, while (1, -1200001), (1, 1014) and (3, 0)
        // call recordFinish.
        if (state == 1 && errCode != -1200001 && errCode <= -1000000) {
            TouchRecordHelper.getInstance(context).recordFailure(touchId, errCode);
        } else {
            TouchRecordHelper.getInstance(context).recordFinish(touchId);
        }
    }

    /**
     * Reports the start of a receive with the peer's type, account and protocol fields. Each field
     * defaults to -1 or "" when devBundle is null.
     */
    private void callbackStartReceive(int touchId, Bundle devBundle) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackStartReceive");
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                json.put("NearbyDevType", devBundle != null ? devBundle.getInt("NearbyDevType") : -1);
                json.put("isSameAccount", devBundle != null ? devBundle.getInt("isSameAccount") : -1);
                json.put("ShareProtocol", devBundle != null ? devBundle.getString("ShareProtocol") : "");
                tHandler.sendMessage(tHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_TASK_START_RECEIVE.getMsgCode(),
                        json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackWaitingSend: JSONException");
            }
        }
    }

    private void callbackStartSend(int touchId) {
        // Records the start of sending before the message is posted. The record is written even
        // when the task-service handler is null.
        TouchRecordHelper.getInstance(context).recordStartSend(this.touchId);
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackStartSend");
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                tHandler.sendMessage(tHandler.obtainMessage(
                    TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_TASK_START_SEND.getMsgCode(),
                    json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackWaitingSend: JSONException");
            }
        }
    }

    /**
     * Reports the end of device finding. isCertain tells whether the peer was found directly, as
     * forwarded from onStageChanged.
     */
    private void callbackStopDeviceFinding(boolean isCertain) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                json.put("isCertain", isCertain);
                tHandler.sendMessage(tHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_STOP_DEVICE_FINDING.getMsgCode(),
                        json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackStopDeviceFinding: " + e.getMessage());
            }
        }
    }

    /**
     * Reports that a sender is waiting for its data. onNfcTouchEvent and onUserIdSwitched pass
     * remoteDevType 2, and makeHonorShareWaitingSend passes the code from getDevReportTypeByDev.
     * touchDeviceId is included only while a peer bundle is held.
     */
    private void callbackTouchWaitingSend(int touchId, int remoteDevType) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                OneTouchLog.debug(TAG, "callbackWaitingSend");
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                json.put("remoteDevType", remoteDevType);
                if (oneTouchBundle != null) {
                    json.put("touchDeviceId", oneTouchBundle.getString("TouchDeviceId"));
                }
                tHandler.sendMessage(tHandler.obtainMessage(
                    TalroRelTaskService.MessageType.CB_MSG_TYPE_TOUCH_WAITING_SEND.getMsgCode(),
                    json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "callbackWaitingSend: JSONException");
            }
        }
    }

    /**
     * Sends animation state changes for the current touchId. ShareCallback uses 0 at sender
     * animation start and 1 at sender animation end.
     */
    private void notifyAnimation(int state, String extParam) {
        Handler tHandler = TalroRelTaskService.getHandler();
        if (tHandler != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("touchId", touchId);
                json.put("state", state);
                json.put("extParam", extParam);
                tHandler.sendMessage(tHandler.obtainMessage(
                        TalroRelTaskService.MessageType.CB_MSG_TYPE_ANIMATION.getMsgCode(),
                        json.toString()));
            } catch (Exception e) {
                OneTouchLog.error(TAG, "notifyShareTaskFinish: " + e.getMessage());
            }
        }
    }

    // 是否还有其他一触业务任务未结束
    private boolean checkOtherOneTouchBizTask(int role, Bundle devBundle, int triggerType) {
        // Returns true whenever TalroRelManager reports another task. For a touch-triggered
        // receiver with a peer bundle, it also remembers that peer so its incoming transfer can be
        // refused, and the memory expires after REJECT_RECEIVE_TIMEOUT.
        if (TalroRelManager.hasTask()) {
            // 接收端记录受阻设备，超时后清除
            if (role == ROLE_RECEIVER && devBundle != null && triggerType == TriggerType.TOUCH) {
                bizTaskBundle = devBundle;
                handler.sendEmptyMessageDelayed(MSG_REJECT_RECV_TIMEOUT, REJECT_RECEIVE_TIMEOUT);
                OneTouchLog.error(TAG, "checkOtherOneTouchBizTask: hasTask! set reject recv timeout");
            } else {
                OneTouchLog.error(TAG, "checkOtherOneTouchBizTask: hasTask!");
            }
            return true;
        }

        return false;
    }

    /**
     * Revokes the gallery provider entry that was created for a share, but only for data whose
     * callPkgName equals the gallery package named here. Album shares use the album URI and key
     * instead of the item ones.
     */
    private void clearGalleryAppProvider(ShareData preShareData) {
        if (preShareData == null || preShareData.getExtras() == null) {
            return;
        }
        BaseBundle extendData = preShareData.getExtras();
        if (!"com.hihonor.photos".equals(extendData.getString("callPkgName", ""))) {
            return;
        }
        
        String selectionUri = extendData.getString("KEY_SELECTED_ITEMS_URI", "");
        String selectionArgKey = extendData.getString("KEY_MEDIA_SET_PATH", "");
        boolean isAlbum = extendData.getBoolean("KEY_IS_ALBUM_SHARE", false);

        // For gallery app album.
        if (isAlbum) {
            selectionUri = extendData.getString("KEY_SELECTED_ALBUMS_URI", "");
            selectionArgKey = extendData.getString("KEY_ALBUM_SHARE_KEY", "");
        }

        // The URI must be one of TriggerType.GALLERY_URIS. A delete is therefore only ever sent to
        // a known provider URI, and any other value is logged and ignored.
        if (TextUtils.isEmpty(selectionUri) || !TriggerType.GALLERY_URIS.contains(selectionUri)) {
            OneTouchLog.warn(TAG, "clearGalleryAppProvider Invalid uri.");
            return;
        }

        if (TextUtils.isEmpty(selectionArgKey)) {
            OneTouchLog.error(TAG, "clearGalleryAppProvider, Invalid key");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri deleteUri = Uri.parse(selectionUri);
        try {
            // The key is passed as the only selection argument, with a null where clause. How the
            // rows are matched is up to the provider. Failures are logged and never thrown.
            contentResolver.delete(deleteUri, null, new String[] {selectionArgKey});
            OneTouchLog.info(TAG, "gallery app  provider cleared.");
        } catch (UnsupportedOperationException e) {
            OneTouchLog.error(TAG, "clearGalleryAppProvider, UnsupportedOperationException");
        } catch (Exception e) {
            OneTouchLog.error(TAG, "clearGalleryAppProvider, Exception");
        }
    }

    /**
     * Forgets the blocked peer and its expiry. It runs at the start of every touch event and when
     * the expiry message fires.
     */
    private void clearRejectRecvTimeout() {
        handler.removeMessages(MSG_REJECT_RECV_TIMEOUT);
        bizTaskBundle = null;
    }

    /**
     * A device with no share intent is always receiver. For example, with both sides holding an
     * intent on a non-NFC trigger, devHashCompareRes 5 gives SENDER, while -3 or 0 gives RECEIVER.
     * With NFC the local intent alone makes this device sender.
     */
    private int decideDevRole(int triggerType, boolean hasShareIntent,
                              boolean remoteHasIntent, int devHashCompareRes) {
        int localDevRole = hasShareIntent ? ROLE_SENDER : ROLE_RECEIVER;

        // 非NFC触发时，双方都有分享意图，通过hash大小决定
        if (localDevRole == ROLE_SENDER && remoteHasIntent && (triggerType != TriggerType.NFC)) {
            localDevRole = devHashCompareRes > 0 ? ROLE_SENDER : ROLE_RECEIVER;
            OneTouchLog.info(TAG, "decideDevRole: localDevRole=" + localDevRole);
        }
        return localDevRole;
    }

    /**
     * Keeps only peers where this device has data to share and the peer has none. For example,
     * {has:true, remote:false} is kept and {has:true, remote:true} is dropped. A JSONException
     * stops the loop and returns the devices added so far.
     */
    private static ArrayList<Bundle> filterValidDevices(Map<Bundle, JSONObject> devicesMap) {
        ArrayList<Bundle> devicesList = new ArrayList<>();
        try {
            for (Map.Entry<Bundle, JSONObject> entry : devicesMap.entrySet()) {
                Bundle devBundle = entry.getKey();
                JSONObject js = entry.getValue();
                boolean hasShareIntent = js.getBoolean("hasShareIntent");
                boolean remoteHasIntent = js.getBoolean("remoteHasIntent");
                String deviceName = devBundle.getString("DeviceName");
                // 本端有文件，对端无文件才能分享
                if (!hasShareIntent || remoteHasIntent == true) {
                    OneTouchLog.warn(TAG, "filterValidDevices: invalid dev:" + deviceName);
                } else {
                    devicesList.add(devBundle);
                    OneTouchLog.info(TAG, "filterValidDevices: valid dev: " + deviceName);
                }
            }

        } catch (JSONException e) {
            OneTouchLog.error(TAG, "filterValidDevices: JSONException");
        }
        return devicesList;
    }

    /**
     * 获取单例 FileShareManager.
     *
     * @param context 上下文 context
     * @return 单例
     */
    public static FileShareManager getInstance(Context context) {
        // Lazy singleton with double-checked locking.
        if (sInstance == null) {
            synchronized (FileShareManager.class) {
                if (sInstance == null) {
                    sInstance = new FileShareManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Maps the peer's DeviceType to the type code sent to the task service. Types 1 and 2 give 2
     * under NFC and 1 otherwise, type 5 gives 4, type 7 gives 5, and anything else, or a null
     * bundle, gives 0.
     */
    private int getDevReportTypeByDev(Bundle devBundle) {
        if (devBundle == null) {
            OneTouchLog.error(TAG, "getDevReportTypeByDev: devBundle null");
            return 0;
        }

        // NEARBY_DEV_TYPE
        int devType = devBundle.getInt("DeviceType");
        int triggerType = devBundle.getInt("TriggerType");
        switch (devType) {
            case 1:
            case 2:
                return triggerType == TriggerType.NFC ? 2 : 1;
            case 5:
                return 4;
            case 7:
                return 5;
            default:
                OneTouchLog.error(TAG, "getKitDevTypeByDev: unsupported device type " + devType);
                return 0;
        }
    }

    /**
     * A folded flip phone cannot send. The method shows the MibeLorManager screen and finishes the
     * task with -1000002, and no sender state is set.
     */
    private void handleFlipPhoneFoldingOnSender(int touchId) {
        OneTouchLog.error(TAG, "isFlipPhoneFolding on sender");
        MibeLorManager.getInstance().show(context);
        notifyShareTaskFinish(touchId, 1, -1000002);
    }

    /**
     * Ends the current task because the share service is already sharing with this peer. The busy
     * capsule is deferred to animation end if an animation is showing and shown now otherwise.
     * isSender chooses which side's state is reset.
     */
    private void handleLocalBizConflict(boolean isSender) {
        OneTouchCapsuleManager.getInstance().setSenderName(context.getString(StringRes.SHARING_FILE_BUSY));
        if (OneTouchInstance.getInstance().isAnimationShowing()) {
            confirmStatus = CapsuleStatus.LOCAL_BIZ_CONFLICT;
        } else {
            confirmStatus = null;
            OneTouchCapsuleManager.getInstance().showNotification(context, CapsuleStatus.LOCAL_BIZ_CONFLICT);
        }
        notifyShareTaskFinish(touchId, 1, -1000000);
        if (isSender) {
            removeSendState();
        } else {
            removeReceiveState();
        }
    }

    /**
     * Fires when the receiver waited the full 30000 ms without a further link update. The failure
     * is reported for any role, but receive state is reset only for a receiver.
     */
    private void handleIosConnectingTimeout() {
        OneTouchLog.debug(TAG, "handleIosConnectingTimeout");
        notifyShareTaskFinish(touchId, 1, -1200000);
        if (devRole == ROLE_RECEIVER) {
            removeReceiveState();
        }
    }

    /**
     * Tells the user a new touch arrived while busy. TOUCH triggers show the capsule at once.
     * Other triggers open the send or receive activity and show the capsule now only if that
     * returns 0, otherwise they defer it to animation end. The running task is left alone.
     */
    private void handleSharingBusy(int currentTouchId, int newTouchId, boolean isNfcTouch, int triggerType) {
        OneTouchCapsuleManager.getInstance().setSenderName(context.getString(StringRes.SHARING_BUSY));
        if (triggerType == TriggerType.TOUCH) {
            OneTouchCapsuleManager.getInstance().showNotification(context, CapsuleStatus.LOCAL_BIZ_CONFLICT);
        } else {
            int ret = isNfcTouch ? OneTouchInstance.getInstance().showSendActivity(context, animationCallback, triggerType)
                : OneTouchInstance.getInstance().showReceiveActivity(context, animationCallback, triggerType);
            if (ret == 0) {
                OneTouchCapsuleManager.getInstance().showNotification(context, CapsuleStatus.LOCAL_BIZ_CONFLICT);
            } else {
                confirmStatus = CapsuleStatus.LOCAL_BIZ_CONFLICT;
            }
        }

        // When the new id equals the running one, the same task touched again and nothing is
        // finished. Otherwise only the new task is failed with -1000000.
        if (currentTouchId != newTouchId) {
            notifyShareTaskFinish(newTouchId, 1, -1000000);
        }
    }

    /**
     * Only service errors 2003 and 2004 end a receive, and only if one is active. Other values are
     * ignored.
     */
    private void handleReceiveBizError(int errCode) {
        if ((errCode == 2003 || errCode == 2004) &&
                receiveState != ReceiveState.IDLE) {
            notifyShareTaskFinish(touchId, 3, errCode);
            removeReceiveState();
        }
    }

    /**
     * Handles the value carried by sender status 3. Some values only update the UI or the record,
     * and the rest end the send with their value as errCode: state 3, state 1, or
     * finishSendWithError with the share-fail capsule.
     */
    private void handleSenderStatusChange(int statusValue) {
        OneTouchLog.info(TAG, "handleSenderStatusChange: statusValue: " + statusValue);
        switch (statusValue) {
            // 1000 means the service accepted the data. The send timeout is cleared and the data
            // is handed to the UI, for NFC triggers and for DeviceType 7 peers.
            case 1000:
                handler.removeMessages(MSG_WAITING_SEND_TIMEOUT);
                OneTouchCapsuleManager.getInstance().removeNotification();
                if (shareData != null) {
                    OneTouchLog.info(TAG, "handleSenderStatusChange: data: " + shareData.toString());
                    Bundle chose = new Bundle();
                    chose.putParcelable("OneTouchData", shareData);
                    int triggerType = oneTouchBundle != null ?
                        oneTouchBundle.getInt("TriggerType") : TriggerType.NFC;
                    if (triggerType == TriggerType.NFC) {
                        OneTouchInstance.getInstance().onCommandToUi(100204, triggerType, chose);
                    }

                    if (oneTouchBundle.getInt("DeviceType") == 7) {
                        OneTouchInstance.getInstance().onCommandToUi(100212, triggerType, chose);
                    }
                } else {
                    OneTouchLog.error(TAG, "handleSenderStatusChange: data is null");
                }
                break;
            // 1002 is the link connecting. The task service and the record are told, and only
            // TOUCH triggers notify the UI.
            case 1002: {
                callbackSendConnected(touchId);
                TouchRecordHelper.getInstance(context).recordConnected(touchId);

                int triggerType =
                    oneTouchBundle != null ? oneTouchBundle.getInt("TriggerType") : TriggerType.NFC;
                if (triggerType == TriggerType.TOUCH) {
                    OneTouchInstance.getInstance().onCommandToUi(100208, triggerType, null);
                }
                break;
            }
            case 1004: {
                int triggerType =
                    oneTouchBundle != null ? oneTouchBundle.getInt("TriggerType") : TriggerType.NFC;
                OneTouchInstance.getInstance().onCommandToUi(100207, triggerType, null);
                break;
            }
            // These values end the send with state 3, which recordFinish stores because they are
            // not failure codes.
            case 1007:
            case 1008:
            case 1009:
            case 1011:
            case 1015:
            case 1016:
                handler.removeMessages(MSG_WAITING_SEND_TIMEOUT);
                notifyShareTaskFinish(touchId, 3, statusValue);
                removeSendState();
                break;
            // Remote busy: the capsule is shown at once, not deferred, and the task ends with
            // state 1.
            case 1013:
            case 2008:
                OneTouchCapsuleManager.getInstance().showNotification(context, CapsuleStatus.ONE_TOUCH_REMOTE_BUSY);
                notifyShareTaskFinish(touchId, 1, statusValue);
                removeSendState();
                break;
            case 1014:
                notifyShareTaskFinish(touchId, 1, statusValue);
                removeSendState();
                break;
            case 1017:
            case 1018:
            case 1019:
                finishSendWithError(touchId, statusValue, CapsuleStatus.SENDER_SHARE_FAIL);
                break;
            default:
                break;
        }
    }

    /**
     * Fails the send task and resets sender state. A non-null capsule status replaces any deferred
     * one and is shown after the animation when ShareCallback reports one running. A null capsule
     * status leaves the deferred one in place.
     */
    private void finishSendWithError(int touchId, int errCode, CapsuleStatus confirmStatus) {
        notifyShareTaskFinish(touchId, 1, errCode);
        if (confirmStatus != null) {
            this.confirmStatus = null;
            if (animationCallback != null && animationCallback.animating) {
                OneTouchLog.info(TAG, "mAnimationShowing, CapsuleNotify after animation");
                this.confirmStatus = confirmStatus;
            } else {
                OneTouchCapsuleManager.getInstance().showNotification(context, confirmStatus);
            }
        }
        removeSendState();
    }

    /**
     * Shared by the waiting-receive timeout (-1200002) and the confirm timeout (-1200004).
     */
    private void handleWaitingReceiveTimeout(int errCode) {
        OneTouchLog.debug(TAG, "handleWaitingReceiveTimeout");
        notifyShareTaskFinish(touchId, 1, errCode);
        removeReceiveState();
    }

    /**
     * True when the extras carry both a selection URI and a key, read from the album keys when
     * KEY_IS_ALBUM_SHARE is set. This lets gallery shares count as valid with no URI list.
     */
    private boolean hasExtendDataValid(ShareData data) {
        BaseBundle extendData = data.getExtras();
        if (extendData == null) {
            OneTouchLog.error(TAG, "isShareDataValid: extendData null");
            return false;
        }

        String selectionUri = extendData.getString("KEY_SELECTED_ITEMS_URI", "");
        String selectionArgKey = extendData.getString("KEY_MEDIA_SET_PATH", "");
        boolean isAlbum = extendData.getBoolean("KEY_IS_ALBUM_SHARE", false);

        // For gallery app album.
        if (isAlbum) {
            selectionUri = extendData.getString("KEY_SELECTED_ALBUMS_URI", "");
            selectionArgKey = extendData.getString("KEY_ALBUM_SHARE_KEY", "");
        }
        return !TextUtils.isEmpty(selectionUri) && !TextUtils.isEmpty(selectionArgKey);
    }

    /**
     * Checks that the data has content for its type. Types 1 and 3 need text, type 4 needs URIs or
     * text, type 2 needs URIs or valid gallery extras, and other types accept any of these. For
     * example, type 3 with empty text fails and leads to -1300001.
     */
    private boolean isShareDataValid(ShareData data) {
        if (data == null) {
            OneTouchLog.error(TAG, "isShareDataValid: data null");
            return false;
        }

        int dataType = data.getType();
        switch (dataType) {
            case 1:
            case 3:
                return !TextUtils.isEmpty(data.getText());
            case 4:
                return (data.getUris() != null && !data.getUris().isEmpty() || !TextUtils.isEmpty(data.getText()));
            case 2:
                return (data.getUris() != null && !data.getUris().isEmpty()) || hasExtendDataValid(data);
            default:
                if ((data.getUris() != null && !data.getUris().isEmpty()) ||
                        !TextUtils.isEmpty(data.getText())) {
                    return true;
                }
                if (hasExtendDataValid(data)) {
                    return true;
                }
                OneTouchLog.error(TAG, "isShareDataValid, Invalid data");
                return false;
        }
    }

    /**
     * Cancels a sender that is still before sending. It acts only while a device-finding or
     * start-send timeout is queued, so a send that is already under way is not touched. The task
     * is closed with state 3.
     */
    private void cancelWaitShareTaskOnSender() {
        OneTouchLog.info(TAG, "cancelWaitShareTaskOnSender");
        if (devRole != ROLE_SENDER) {
            return;
        }

        if (handler.hasMessages(MSG_DEVICE_FINDING_TIMEOUT)
                || handler.hasMessages(MSG_START_SEND_TIMEOUT)) {
            handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
            handler.removeMessages(MSG_START_SEND_TIMEOUT);
            notifyShareTaskFinish(touchId, 3, 0);
            removeSendState();
        }
    }

    /**
     * Reuses onReject, which rejects the current session and resets receive state.
     */
    private void cancelAnimation() {
        animationCallback.onReject();
    }

    /**
     * Arms the receive wait after the service is ready. If the service is already sharing with
     * this peer, the wait ends as a local conflict. The existing timeout is replaced, so it always
     * counts 12000 ms from this call.
     */
    private void makeHonorShareWaitingReceive() {
        if (handler.hasMessages(MSG_WAITING_RECEIVE_TIMEOUT)) {
            handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
        }
        String summary = oneTouchBundle != null ? oneTouchBundle.getString("Summary", "") : "";
        if (shareHelper.isSharingFile(summary)) {
            handleLocalBizConflict(false);
            OneTouchLog.error(TAG, "makeHonorShareWaitingReceive, isSharingFile now, return");
            return;
        }

        // Baseline for the confirm deadline in handleLinkStatus case 1006.
        receiveStartTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(MSG_WAITING_RECEIVE_TIMEOUT, WAITING_RECEIVE_TIMEOUT);
        // Holds the receiver connection and registers the listener. Both are undone in
        // removeReceiveStateWithValue, and the sender path releases them directly.
        shareHelper.holdConnection(ROLE_RECEIVER);
        OneTouchLog.debug(TAG, "makeHonorShareWaitingReceive");
        shareHelper.registerReceiverListener();
    }

    /**
     * Arms the send wait. It reads oneTouchBundle without a null check, so callers set the peer
     * bundle first.
     */
    private void makeHonorShareWaitingSend() {
        if (shareHelper.isSharingFile(oneTouchBundle.getString("Summary"))) {
            handleLocalBizConflict(true);
            OneTouchLog.error(TAG, "makeHonorShareWaitingSend, honorShare isSharingFile now, return");
            return;
        }

        handler.removeMessages(MSG_START_SEND_TIMEOUT);
        // If data does not arrive within this delay, SendStateHandler fails with -1200002.
        // onAppStatus status 1 may extend the delay.
        handler.sendEmptyMessageDelayed(MSG_START_SEND_TIMEOUT, SHARE_TEMP_DATA_WAIT_DELAY);
        shareHelper.holdConnection(ROLE_SENDER);
        OneTouchLog.debug(TAG, "makeHonorShareWaitingSend");
        // Non-NFC triggers ask the task service to have the app supply data. Under NFC, data
        // stored by onShareEvent during device finding is sent straight away.
        int triggerType = oneTouchBundle.getInt("TriggerType", TriggerType.NFC);
        if (triggerType != TriggerType.NFC) {
            callbackTouchWaitingSend(touchId, getDevReportTypeByDev(oneTouchBundle));
        } else if (shareData != null) {
            // 已有待发送数据时直接发送
            onShareEvent(shareData);
        }
    }

    /**
     * Builds the JSON text for an app-data share from the action and callPkgName extras and the
     * optional text. It returns "" when the type is not 4, the action is missing or JSON fails.
     */
    private String processShareAppData() {
        JSONObject fileData = new JSONObject();
        if (shareData != null && shareData.getType() == 4) {
            BaseBundle bundle = shareData.getExtras();
            if (bundle != null && bundle.getString("action") != null) {
                try {
                    fileData.put("action", bundle.getString("action"));
                    fileData.put("callPkgName", bundle.getString("callPkgName"));
                    if (!TextUtils.isEmpty(shareData.getText())) {
                        fileData.put("data", String.valueOf(shareData.getText()));
                    }
                    return fileData.toString();
                } catch (JSONException e) {
                    OneTouchLog.error(TAG, "processShareData: JSONException");
                }
            } else {
                OneTouchLog.error(TAG, "processShareData: SHARE_DATA_TYPE_APPDATA but KEY_ACTION is empty!");
            }
        }
        return "";
    }

    /**
     * For link (3) and app-data (4) shares, writes the content to a temp text file and puts its
     * URI at index 0 of the share's URI list. For example, a link share with no URIs ends with a
     * one-element list that holds only the temp file. Other types are left unchanged.
     */
    private void processShareData() {
        if (shareData == null ||
                (shareData.getType() != 4 && shareData.getType() != 3)) {
            return;
        }

        Bundle bundle = shareData.getExtras();
        if (bundle != null) {
            // Records the original type in the extras for the receiving side.
            bundle.putInt("otDataType", shareData.getType());
        }
        String fileContent = null;
        String fileName = null;
        switch (shareData.getType()) {
            case 4:
                fileName = "otShare_tmp_appdata.txt";
                fileContent = processShareAppData();
                break;
            case 3:
                fileName = "otShare_tmp_link.txt";
                fileContent = processShareLinkData();
                break;
            default:
                break;
        }

        // Empty content means the JSON build failed or the type did not match. No file is written
        // and the data is sent as is.
        if (TextUtils.isEmpty(fileContent) || TextUtils.isEmpty(fileName)) {
            OneTouchLog.error(TAG, "processShareData: content or fileName empty!");
            return;
        }

        File file = ShareFileUtils.saveTextToFile(context, fileName, fileContent);
        if (file != null) {
            hasTempFile = true;
            // The authority must match a provider this app declares. Read access is granted to the
            // nearby package so that the share service can open the file.
            Uri fileUri = FileProvider.getUriForFile(context, "com.hihonor.android.instantshare.onestep.provider", file);
            context.grantUriPermission("com.hihonor.nearby", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<Uri> fileList = shareData.getUris();
            if (fileList == null) {
                fileList = new ArrayList<>();
            }
            // 插到列表最前面
            fileList.add(0, fileUri);
            OneTouchLog.info(TAG, "processShareData: add " + fileName + " to uriList");
            shareData.setUris(fileList);
        }
    }

    private String processShareLinkData() {
        if (shareData == null || shareData.getType() != 3) {
            return "";
        }
        BaseBundle bundle = shareData.getExtras();
        JSONObject fileData = new JSONObject();
        try {
            if (bundle != null) {
                fileData.put("callPkgName", bundle.getString("callPkgName"));
            }
            fileData.put("data", String.valueOf(shareData.getText()));
            return fileData.toString();
        } catch (JSONException e) {
            OneTouchLog.error(TAG, "processShareData: JSONException");
        }
        return "";
    }

    /**
     * 接收结束，重置接收状态
     */
    public void removeReceiveState() {
        // Resets receive state with the default UI value 200000.
        OneTouchLog.info(TAG, "removeReceiveState");
        removeReceiveStateWithValue(200000);
    }

    /**
     * 接收结束通知
     *
     * @param value 状态值
     */
    public void removeReceiveStateWithValue(int value) {
        // Drops the peer and the session and releases the receiver listener and connection. It
        // then passes value to the UI with command 100203. It does not finish the task; callers
        // report results first.
        OneTouchLog.info(TAG, "removeReceiveState value: " + value + ", touchId: " + touchId);
        oneTouchBundle = null;
        receiveState = ReceiveState.IDLE;
        if (shareHelper != null) {
            shareHelper.unregisterReceiverListener();
            shareHelper.releaseConnection(ROLE_RECEIVER);
        }
        sessionId = null;
        OneTouchInstance.getInstance().onCommandToUi(100203, value, null);
    }

    /**
     * 发送结束，重置发送状态
     */
    public void removeSendState() {
        // 角色重置为接收端
        if (devRole != ROLE_RECEIVER) {
            // The order matters. State and the peer are reset, the collector stops, the gallery
            // grant is revoked while shareData still holds its extras, and then the data,
            // connection and temp files are released.
            devRole = ROLE_RECEIVER;
        }

        OneTouchLog.info(TAG, "removeSendState");
        oneTouchBundle = null;
        OneTouchLog.info(TAG, "removeSendState, set send state: " + sendState + ", touchId: " + touchId);
        sendState = SendState.IDLE;
        collector.stopCollecting();

        // 释放状态时需要同步删除提供给图库的Uri权限
        clearGalleryAppProvider(shareData);

        shareData = null;
        sendPending = false;
        if (shareHelper != null) {
            shareHelper.releaseConnection(ROLE_SENDER);
        }
        OneTouchInstance.getInstance().onCommandToUi(100203, 0, null);
        // Temp files are deleted only when processShareData wrote one during this send.
        if (hasTempFile) {
            hasTempFile = false;
            ShareFileUtils.deleteTempShareFiles(context);
        }
    }

    /**
     * 取消等待分享事件
     */
    public void postCancelWaitShare() {
        // Runs the cancel on the handler's looper, the same one that fires the timeouts it checks.
        handler.post(() -> cancelWaitShareTaskOnSender());
    }

    /**
     * The collector started gathering peers for a new touch. The id is rotated the same way as on
     * other triggers, and the selection screen opens before any peer is known.
     */
    @Override
    public void onCollectStart(int touchId) {
        OneTouchLog.info(TAG, "onCollectStarted");
        lastTouchId = this.touchId;
        this.touchId = touchId;
        // 提前出多设备选择界面
        OneTouchInstance.getInstance().showUncertainActivity(context, animationCallback, TriggerType.TOUCH);
    }

    /**
     * Receives the app's data for the current send. It runs a chain of checks and fails with a
     * distinct code on each: -1300002 when the peer is null, -1300001 for invalid data, -1300000
     * for a negative type, -1300003 when the service is not ready, and -1000000 when busy. It then
     * moves to SENDING and sends.
     */
    @Override
    public void onShareEvent(ShareData data) {
        OneTouchLog.info(TAG, "share: " + data);
        if (sendState != SendState.WAITING_SEND) {
            // Data that arrives before a peer is found is kept, and makeHonorShareWaitingSend
            // sends it later. After the wait has ended, only the gallery grant is revoked.
            if (handler.hasMessages(MSG_DEVICE_FINDING_TIMEOUT)) {
                OneTouchLog.error(TAG, "share: is waiting dev found, return");
                // 仍在等待发现设备，先保存数据
                shareData = data;
            } else {
                OneTouchLog.error(TAG, "share: already timeout, return");
                clearGalleryAppProvider(data);
            }
            return;
        }

        TouchRecordHelper.getInstance(context).recordShareData(touchId, data);
        if (oneTouchBundle == null) {
            OneTouchLog.error(TAG, "share: mOneTouchDevice null");
            finishSendWithError(touchId, -1300002, CapsuleStatus.SENDER_SHARE_FAIL);
            return;
        }

        // Data has arrived, so the wait for it ends. The validity checks below can still fail the
        // send.
        handler.removeMessages(MSG_START_SEND_TIMEOUT);
        if (!isShareDataValid(data)) {
            finishSendWithError(touchId, -1300001, CapsuleStatus.ONE_TOUCH_NO_FILE);
            return;
        }

        if (data.getType() < 0) {
            finishSendWithError(touchId, -1300000, CapsuleStatus.SENDER_SHARE_FAIL);
            return;
        }

        if (!shareHelper.isServiceReady(false)) {
            finishSendWithError(touchId, -1300003, CapsuleStatus.SENDER_SHARE_FAIL);
            return;
        }

        if (shareHelper.isSharingFile(oneTouchBundle.getString("Summary"))) {
            OneTouchLog.error(TAG, "share: isSharingFile now");
            OneTouchCapsuleManager.getInstance().setSenderName(context.getString(StringRes.SHARING_FILE_BUSY));
            finishSendWithError(touchId, -1000000, CapsuleStatus.LOCAL_BIZ_CONFLICT);
            return;
        }

        // From here the send has 8000 ms to reach sender status 1000 before SendStateHandler fails
        // it with -1200003.
        handler.sendEmptyMessageDelayed(MSG_WAITING_SEND_TIMEOUT, START_SEND_TIMEOUT);
        sendState = SendState.SENDING;
        OneTouchLog.info(TAG, "share: set send state:" + sendState + ", touchId:" + touchId);

        // The both-sides-sender notice is kept so the user still sees it at animation end. Any
        // other deferred capsule is dropped.
        if (confirmStatus != CapsuleStatus.BOTH_SENDER_AND_LOCAL_SEND) {
            confirmStatus = null;
        }

        boolean isFromHonor = oneTouchBundle.getBoolean("IsHonorDevice");
        boolean isCertain = oneTouchBundle.getBoolean("IsCertain", true);
        shareData = data;
        // Certain peers flagged as the same kind of device get a UI preview and go through
        // sendFileForGSensor. Other peers get a direct sendFile, which leaves sendPending set on
        // failure for a retry on reconnect.
        if (isFromHonor && isCertain) {
            OneTouchLog.info(TAG, "share: send preview data to ready");
            Bundle chose = new Bundle();
            chose.putParcelable("TalroRelData", data);
            OneTouchInstance.getInstance().onCommandToUi(100206, 0, chose);
            sendFileForGSensor();
        } else {
            OneTouchLog.info(TAG, "share: send file to " + (isCertain ? "ios" : "mac"));
            boolean ret = shareHelper.sendFile(oneTouchBundle, data);
            sendPending = !ret;
            if (ret) {
                callbackStartSend(touchId);
            }
        }
    }

    /**
     * Forwards the collector's stage change to the task service.
     */
    @Override
    public void onStageChanged(boolean isCertain) {
        OneTouchLog.info(TAG, "onStopCertainDeviceFinding: isCertain=" + isCertain);
        callbackStopDeviceFinding(isCertain);
    }

    /**
     * Pushes the current list of valid peers to the UI. The scene value is stored under the
     * account-id key, as in onFirstPhaseDone.
     */
    @Override
    public void onDeviceCollected(int accountId, Map<Bundle, JSONObject> devicesMap, int scene) {
        ArrayList<Bundle> devicesList = filterValidDevices(devicesMap);
        Bundle chose = new Bundle();
        chose.putParcelableArrayList("devices", devicesList);
        chose.putInt("honorAccountId", scene);
        OneTouchInstance.getInstance().onCommandToUi(100210, 0, chose);
    }

    /**
     * First collection round done. With at least one valid peer, this device becomes sender and
     * the UI gets the list. With none, nothing changes.
     */
    @Override
    public void onFirstPhaseDone(int accountId, Map<Bundle, JSONObject> devicesMap, int scene) {
        OneTouchLog.info(TAG, "onUncertainDevicesCollected");
        ArrayList<Bundle> devicesList = filterValidDevices(devicesMap);
        if (devicesList.isEmpty()) {
            OneTouchLog.error(TAG, "onOneTouchUncertainDevicesFound: no any valid uncertain device, return");
            return;
        }
        devRole = ROLE_SENDER;
        OneTouchCapsuleManager.getInstance().removeNotification();
        confirmStatus = CapsuleStatus.SENDER_WAIT_RECEIVER;
        Bundle chose = new Bundle();
        chose.putParcelableArrayList("devices", devicesList);
        chose.putInt("honorAccountId", scene);
        OneTouchInstance.getInstance().onCommandToUi(100209, 0, chose);
    }

    /**
     * A peer was chosen for an already open touch. NFC always makes this device sender. Otherwise
     * the role comes from the intent flags, with the hash compare always applied as for TOUCH, and
     * the UI is told the role through the second argument, 2 or 3.
     */
    @Override
    public void onTriggered(int touchId, Bundle foundDevice, JSONObject extras) {
        lastTouchId = this.touchId;
        this.touchId = touchId;
        OneTouchCapsuleManager.getInstance().removeNotification();

        String devName = foundDevice.getString("DeviceName", "unknown");
        int triggerType = foundDevice.getInt("TriggerType", 0);
        OneTouchLog.info(TAG, "onCertainDeviceInterrupted devName:" + devName + ", triggerType:" + triggerType);
        if (triggerType == TriggerType.NFC) {
            // NFC触发时本端作为发送端
            processTouchDeviceFoundOnSender(foundDevice);
        } else {
            boolean hasShareIntent = false;
            boolean remoteHasIntent = false;
            int devHashCompareRes = 0;
            try {
                hasShareIntent = extras.getBoolean("hasShareIntent");
                remoteHasIntent = extras.getBoolean("remoteHasIntent");
                devHashCompareRes = extras.optInt("devHashCompareRes");
            } catch (JSONException e) {
                OneTouchLog.error(TAG, "onCertainDeviceInterrupted: JSONException");
            }

            devRole = decideDevRole(TriggerType.TOUCH, hasShareIntent, remoteHasIntent, devHashCompareRes);
            if (devRole == ROLE_SENDER) {
                // When both sides want to send, the capsule shown after the animation warns about
                // it.
                if (remoteHasIntent) {
                    confirmStatus = CapsuleStatus.BOTH_SENDER_AND_LOCAL_SEND;
                }
                OneTouchInstance.getInstance().onCommandToUi(100211, 2, null);
                processTouchDeviceFoundOnSender(foundDevice);
            } else {
                confirmStatus = null;
                OneTouchInstance.getInstance().onCommandToUi(100211, 3, null);
                processTouchDeviceFoundOnReceiver(foundDevice);
            }
        }
    }

    /**
     * 处理link状态更新
     *
     * @param status  状态
     * @param errCode 错误码
     */
    public void handleLinkStatus(int status, int errCode) {
        // Applies link status updates to the receiver. 1001 and 1002 move the wait onto the longer
        // connecting timeout, 1003 to 1005 end the receive, and 1006 switches to a confirm
        // deadline.
        boolean isWlanDevice = oneTouchBundle != null && oneTouchBundle.getBoolean("IsHonorDevice");
        OneTouchLog.info(TAG, "handleLinkStatus status=" + status + ", formHonor=" + isWlanDevice);
        switch (status) {
            case 1001:
                OneTouchInstance.getInstance().onCommandToUi(100203, errCode, null);
                if (devRole == ROLE_RECEIVER) {
                    if (receiveState == ReceiveState.WAITING_RECEIVE) {
                        handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
                        // From here the 12000 ms receive timeout is replaced by 30000 ms for the
                        // slower link.
                        handler.sendEmptyMessageDelayed(MSG_IOS_CONNECTING_TIMEOUT, WAITING_RECEIVE_TIMEOUT_FOR_IOS);
                    } else {
                        OneTouchLog.error(TAG, "handleLinkStatus invalid mReceiveState=" + receiveState);
                    }
                }
                break;
            case 1002:
                if (devRole == ROLE_RECEIVER) {
                    handler.removeMessages(MSG_IOS_CONNECTING_TIMEOUT);
                    OneTouchLog.error(TAG, "set delay MSG_IOS_CONNECTING_TIMEOUT");
                    handler.sendEmptyMessageDelayed(MSG_IOS_CONNECTING_TIMEOUT, WAITING_RECEIVE_TIMEOUT_FOR_IOS);
                }
                break;
            case 1003:
                if (devRole == ROLE_RECEIVER) {
                    handler.removeMessages(MSG_IOS_CONNECTING_TIMEOUT);
                    notifyShareTaskFinish(touchId, 3, 0);
                    removeReceiveState();
                }
                break;
            case 1004:
                if (devRole == ROLE_RECEIVER && receiveState == ReceiveState.WAITING_RECEIVE) {
                    // Only the timeout that is actually queued is removed: the plain receive wait
                    // for flagged peers, the connecting timeout for the rest.
                    if (isWlanDevice) {
                        handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
                    } else {
                        handler.removeMessages(MSG_IOS_CONNECTING_TIMEOUT);
                    }
                    notifyShareTaskFinish(touchId, 1, errCode);
                    removeReceiveState();
                }
                break;
            case 1005:
                if (devRole == ROLE_RECEIVER && receiveState == ReceiveState.WAITING_RECEIVE) {
                    handler.removeMessages(MSG_IOS_CONNECTING_TIMEOUT);
                    notifyShareTaskFinish(touchId, 3, errCode);
                    removeReceiveState();
                }
                break;
            case 1006:
                if (devRole == ROLE_RECEIVER && receiveState == ReceiveState.WAITING_RECEIVE) {
                    if (isWlanDevice) {
                        handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
                    } else {
                        handler.removeMessages(MSG_IOS_CONNECTING_TIMEOUT);
                    }
                    // 剩余等待时间，最少为MIN_CONFIRM_DELAY
                    long timeOutDuration = Math.max(
                        RECV_CONFIRM_TIMEOUT - (System.currentTimeMillis() - receiveStartTime), MIN_CONFIRM_DELAY);
                    OneTouchLog.debug(TAG, "handleLinkStatus, timeOutDuration: " + timeOutDuration);
                    handler.sendEmptyMessageDelayed(MSG_RECV_CONFIRM_TIMEOUT, timeOutDuration);
                    TouchRecordHelper.getInstance(context).recordConnected(touchId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles status from the sharing app. -1 and -2 end the send with errCode - 1400000, and 1
     * adjusts the time allowed for data to arrive.
     */
    @Override
    public void onAppStatus(int status, String extParam) {
        int errCode = 0;
        switch (status) {
            case -1:
                handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
                handler.removeMessages(MSG_START_SEND_TIMEOUT);
                CapsuleStatus capsuleStatus = CapsuleStatus.SENDER_SHARE_FAIL;
                // Only the text "-1" is parsed here. For example, "-1" gives code -1400001 with
                // the no-file capsule, and any other value gives -1400000 with the share-fail
                // capsule.
                if ("-1".equals(extParam)) {
                    capsuleStatus = CapsuleStatus.ONE_TOUCH_NO_FILE;
                    try {
                        errCode = Integer.parseInt(extParam);
                    } catch (NumberFormatException | NullPointerException e) {
                        OneTouchLog.error(TAG, "onAppStatus: extParam parseInt err");
                    }
                }
                finishSendWithError(touchId, errCode - 1400000, capsuleStatus);
                break;
            case 1:
                if (extParam == null) {
                    OneTouchLog.error(TAG, "onAppStatus: extParam null, can not set timeout value");
                    return;
                } else if (sendState != SendState.WAITING_SEND) {
                    OneTouchLog.error(TAG, "onAppStatus: mSendState is" + sendState + ", can not set timeout value");
                    return;
                }
                try {
                    int timeoutValue = Integer.parseInt(extParam);
                    if (timeoutValue > 0) {
                        handler.removeMessages(MSG_START_SEND_TIMEOUT);
                        handler.sendEmptyMessageDelayed(MSG_START_SEND_TIMEOUT, timeoutValue);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    OneTouchLog.error(TAG, "onAppStatus: extParam parseInt err");
                }
                break;
            case -2:
                handler.removeMessages(MSG_DEVICE_FINDING_TIMEOUT);
                handler.removeMessages(MSG_START_SEND_TIMEOUT);
                confirmStatus = null;
                try {
                    errCode = Integer.parseInt(extParam);
                } catch (NumberFormatException | NullPointerException e) {
                    OneTouchLog.error(TAG, "onAppStatus: extParam parseInt err");
                }
                // The null capsule keeps finishSendWithError from showing anything. The cleared
                // confirmStatus means nothing shows after the animation either.
                finishSendWithError(touchId, errCode - 1400000, null);
                break;
            default:
                break;
        }
    }

    /**
     * Handles an NFC tap. Busy devices report a conflict, the collector may consume a sender tap,
     * and otherwise the device becomes sender (waiting for a peer and data) or receiver (waiting
     * at once).
     */
    @Override
    public void onNfcTouchEvent(int touchId, int triggerType, boolean isSender, JSONObject extras, Bundle chose) {
        if (triggerType != TriggerType.NFC) {
            OneTouchLog.error(TAG, "onTouchEvent: triggerType not nfc,return");
            return;
        }

        TouchRecordHelper.getInstance(context).recordTouchEvent(touchId, triggerType, isSender);

        OneTouchCapsuleManager.getInstance().removeNotification();
        OneTouchLog.debug(TAG, "onTouchEvent " + isSender + " touchId= " + touchId);
        // Any blocked peer from an earlier touch is forgotten before the busy check, which may
        // record a new one.
        clearRejectRecvTimeout();

        // 首先检查是否繁忙
        if (isSharingNow() || checkOtherOneTouchBizTask(isSender ? 1 : 2, null, triggerType)) {
            handleSharingBusy(this.touchId, touchId, isSender, triggerType);
            OneTouchLog.error(TAG, "onTouchEvent: isSharingNow,return");
            return;
        }

        // A true result means the collector took over this tap, and the ids and role stay as they
        // were.
        if (isSender && collector.onSceneChanged(touchId)) {
            return;
        }
        lastTouchId = this.touchId;
        this.touchId = touchId;
        confirmStatus = null;
        if (isSender) {
            if (OtShareUtils.isFlipPhoneFolding()) {
                handleFlipPhoneFoldingOnSender(touchId);
                return;
            }
            devRole = ROLE_SENDER;
            confirmStatus = CapsuleStatus.SENDER_WAIT_RECEIVER;

            int ret = OneTouchInstance.getInstance().showSendActivity(context, animationCallback, triggerType);
            setWaitingTouchDevFound();
            // The waiting-send callback is sent only for a new touch id, or when showSendActivity
            // returned 1.
            if (lastTouchId != this.touchId || ret == 1) {
                callbackTouchWaitingSend(touchId, 2);
            }
        } else {
            devRole = ROLE_RECEIVER;

            OneTouchInstance.getInstance().showReceiveActivity(context, animationCallback, triggerType);
            // A null bundle means no peer yet. The receive wait starts and the peer is matched
            // later through isOneTouchReceive.
            processTouchDeviceFoundOnReceiver(null);
        }
    }

    /**
     * 处理profilePicture
     *
     * @param extras 关联的对端设备bundle
     */
    public void handleProfilePicture(Bundle extras) {
        // 检查有效性
        if (extras == null) {
            // Forwards the peer's profile picture to the UI, but only when the byte array exists
            // and is not empty.
            OneTouchLog.warn(TAG, "handleProfilePicture return due to bundle is null");
            return;
        }
        // 提取设备头像的字节数据
        byte[] headByte = extras.getByteArray("profilePicture");
        if (headByte == null) {
            OneTouchLog.warn(TAG, "handleProfilePicture return due to headByte is null");
            return;
        }
        OneTouchLog.info(TAG, "handleProfilePicture headByte.length: " + headByte.length);
        if (headByte.length == 0) {
            OneTouchLog.warn(TAG, "handleProfilePicture return due to headByte is empty");
            return;
        }
        OneTouchInstance.getInstance().onCommandToUi(100205, 0, extras);
    }

    /**
     * Lets the collector remove this peer from its candidates.
     */
    @Override
    public void onExtraBundle(Bundle extras) {
        collector.removeTouchDevice(extras);
    }

    /**
     * A touched peer was found with its intent flags. After the busy checks it either goes to the
     * collector, or this device becomes sender or receiver for it. Two receivers end the task at
     * once with -1000001.
     */
    @Override
    public void onTouchWaiting(int touchId, Bundle devBundle, JSONObject extras) {
        boolean hasShareIntent = false;
        boolean remoteHasIntent = false;
        int devHashCompareRes = 0;
        // If the JSON lacks a flag, the defaults (no intent, hash 0) apply, which makes this
        // device receiver.
        try {
            hasShareIntent = extras.getBoolean("hasShareIntent");
            remoteHasIntent = extras.getBoolean("remoteHasIntent");
            devHashCompareRes = extras.optInt("devHashCompareRes");
        } catch (JSONException e) {
            OneTouchLog.error(TAG, "onOneTouchDeviceFound: JSONException");
        }
        OneTouchLog.debug(TAG, "onOneTouchDeviceFound " + hasShareIntent + " touchId= " + touchId);

        TouchRecordHelper.getInstance(context).recordDeviceFound(touchId, devBundle, hasShareIntent);

        int triggerType = devBundle.getInt("TriggerType");
        int localDevRole = decideDevRole(triggerType, hasShareIntent, remoteHasIntent, devHashCompareRes);

        // 首先检查是否繁忙
        clearRejectRecvTimeout();
        if (isSharingNow() || checkOtherOneTouchBizTask(localDevRole, devBundle, triggerType)) {
            handleSharingBusy(this.touchId, touchId, hasShareIntent, triggerType);
            OneTouchLog.error(TAG, "onOneTouchDeviceFound: isSharingNow,return");
            return;
        }

        // The collector may gather several candidate peers for a sender. If it takes this one,
        // role and ids stay unchanged until onCollectStart or onFirstPhaseDone.
        if (hasShareIntent && collector.tryToCollect(touchId, devBundle, extras)) {
            OneTouchLog.info(TAG, "onOneTouchDeviceFound: collected");
            return;
        }

        devRole = localDevRole;
        lastTouchId = this.touchId;
        if (localDevRole == ROLE_SENDER) {
            if (OtShareUtils.isFlipPhoneFolding()) {
                handleFlipPhoneFoldingOnSender(touchId);
                return;
            }

            // A repeat event for the same touch does not reopen the activity or reset the capsule.
            // It only re-runs the sender setup.
            if (lastTouchId != touchId) {
                this.touchId = touchId;
                OneTouchCapsuleManager.getInstance().removeNotification();
                if (remoteHasIntent && triggerType == TriggerType.TOUCH) {
                    confirmStatus = CapsuleStatus.BOTH_SENDER_AND_LOCAL_SEND;
                } else {
                    confirmStatus = CapsuleStatus.SENDER_WAIT_RECEIVER;
                }

                OneTouchInstance.getInstance().showSendActivity(context, animationCallback, devBundle.getInt("TriggerType"));
            }
            processTouchDeviceFoundOnSender(devBundle);
        } else {
            if (TalroRelManager.hasTask()) {
                handleSharingBusy(this.touchId, touchId, hasShareIntent, triggerType);
                OneTouchLog.error(TAG, "onOneTouchDeviceFound: isSharingNow,return");
                return;
            }

            confirmStatus = null;
            if (lastTouchId != touchId) {
                this.touchId = touchId;
                OneTouchCapsuleManager.getInstance().removeNotification();

                OneTouchInstance.getInstance().showReceiveActivity(context, animationCallback, devBundle.getInt("TriggerType"));
            }

            // 双方都是接收端时结束
            if (!remoteHasIntent) {
                confirmStatus = CapsuleStatus.ONE_TOUCH_NO_FILE;
                notifyShareTaskFinish(this.touchId, 1, -1000001);
                removeReceiveStateWithValue(200001);
                OneTouchLog.error(TAG, "onOneTouchDeviceFound, touchId " + touchId + " both receiver, return");
                return;
            }
            processTouchDeviceFoundOnReceiver(devBundle);
        }
    }

    /**
     * 接收端监听
     *
     * @param status    状态
     * @param errCode   错误码
     * @param sessionId sesssionId
     * @param devBundle 关联的对端设备bundle
     */
    public void onReceiverStatusChange(int status, int errCode, String sessionId, Bundle devBundle) {
        // Applies receive status events, only while this device is receiver. 101 starts a session,
        // 102 to 104 end it with states 3, 1 and 2, 105 may end it on a service error, and 106
        // forwards an update for the matching session.
        boolean isFormIos = !(oneTouchBundle != null && oneTouchBundle.getBoolean("IsHonorDevice"));
        OneTouchLog.info(TAG, "onReceiverStatusChange: status:" + status +
                ", sessionId:" + sessionId + ", isFormIos:" + isFormIos);
        if (devRole != ROLE_RECEIVER) {
            return;
        }

        switch (status) {
            case 101:
                // Peers without the device flag are received without a prompt. Flagged peers need
                // the user to confirm through the running animation (onReceive or onReject).
                this.sessionId = sessionId;
                handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
                handler.removeMessages(MSG_RECV_CONFIRM_TIMEOUT);
                if (isFormIos) {
                    receiveState = ReceiveState.RECEIVING;
                } else {
                    // Without an animation there is no way to confirm, so the session is rejected
                    // through cancelAnimation after 150 ms. The start-receive callback is skipped.
                    if (OneTouchInstance.getInstance().isAnimationShowing()) {
                        OneTouchInstance.getInstance().onCommandToUi(100201,
                            0, devBundle);
                        receiveState = ReceiveState.WAITING_CONFIRM;
                    } else {
                        OneTouchLog.warn(TAG, "animation already stop, reject recv!");
                        handler.postDelayed(() -> cancelAnimation(), 150);
                        return;
                    }
                }

                callbackStartReceive(touchId, devBundle);
                TouchRecordHelper.getInstance(context).recordStartReceive(touchId, devBundle, this.sessionId);
                break;
            case 102:
                notifyShareTaskFinish(touchId, 3, 0);
                removeReceiveState();
                break;
            case 103:
                notifyShareTaskFinish(touchId, 1, errCode);
                removeReceiveState();
                break;
            case 104:
                notifyShareTaskFinish(touchId, 2, 0);
                removeReceiveState();
                break;
            case 105:
                handleReceiveBizError(errCode);
                break;
            case 106:
                // Only updates for the session stored at status 101 reach the UI. Updates for
                // other sessions, and for unflagged peers, are dropped.
                if (!isFormIos && (this.sessionId != null && this.sessionId.equals(sessionId))) {
                    OneTouchInstance.getInstance().onCommandToUi(100202, errCode, devBundle);
                }
                break;
            default:
                OneTouchLog.error(TAG, "onReceiverStatusChange: type error");
                break;
        }
    }

    /**
     * The peer was not found under the same account. The task ends with -1200001, which is
     * recorded as finished, not as a failure.
     */
    @Override
    public void onUserIdExpired(int touchId) {
        OneTouchLog.info(TAG, "onNotFoundSameAccountDevice: touchId " + touchId);
        notifyShareTaskFinish(touchId, 1, -1200001);
    }

    /**
     * Switches to a new touch as sender. The invalid task is cleared in the task service and a new
     * 15-second wait for a peer starts under the new id.
     */
    @Override
    public void onUserIdSwitched(int touchId, int invalidTouchId) {
        OneTouchLog.info(TAG, "onInterruptedByNfcEvent");
        devRole = ROLE_SENDER;
        lastTouchId = this.touchId;
        this.touchId = touchId;

        confirmStatus = CapsuleStatus.SENDER_WAIT_RECEIVER;
        OneTouchInstance.getInstance().onCommandToUi(100212, 0, null);
        setWaitingTouchDevFound();

        callbackClearInvalidTouchTask(invalidTouchId);
        callbackTouchWaitingSend(this.touchId, 2);
    }

    /**
     * handle senderStatus change
     *
     * @param devId       devid
     * @param status      状态
     * @param statusValue 值
     */
    public void handleSendStatusChange(String devId, int status, int statusValue) {
        // Handles sender status for the current peer only. The devId must equal the peer's
        // Summary. Status 2 finishes with success, 4 fails with statusValue, 3 passes statusValue
        // on, and the rest only log.
        OneTouchLog.debug(TAG, "handleSendStatusChange: status:" + status + " statusValue:" + statusValue);
        if (devRole != ROLE_SENDER) {
            return;
        }

        if (oneTouchBundle == null || devId == null || !devId.equals(oneTouchBundle.getString("Summary"))) {
            OneTouchLog.error(TAG, "handleSenderStatusChange: devId is null or not equal");
            return;
        }

        switch (status) {
            case 0:
                break;
            case 1:
                OneTouchLog.info(TAG, "handleSenderStatusChange, prgress: " + statusValue + " %");
                break;
            case 2:
                notifyShareTaskFinish(touchId, 2, 0);
                removeSendState();
                break;
            case 3:
                handleSenderStatusChange(statusValue);
                break;
            case 4:
                notifyShareTaskFinish(touchId, 1, statusValue);
                confirmStatus = null;
                removeSendState();
                break;
            case 9:
                break;
            default:
                OneTouchLog.error(TAG, "handleSenderStatusChange: type error");
                break;
        }
    }

    /**
     * 是否需要拒绝一触业务受阻设备的接收
     *
     * @param devId    设备ID
     * @param platform 平台类型
     * @return 是否需要拒绝接收
     */
    public boolean isNeedRejectRecvOneTouchDev(String devId, String platform) {
        // Called for an incoming transfer. It returns true when the device matches the peer that
        // was blocked by another task, by Summary or SummaryMac. The IOS platform and the case
        // with no blocked peer both return false.
        if (IOS.equals(platform)) {
            return false;
        }

        BaseBundle dev = bizTaskBundle;
        if (dev == null) {
            OneTouchLog.warn(TAG, "isOneTouchReceive: dev null");
            return false;
        }

        boolean ret = (devId.equals(dev.getString("Summary")) || devId.equals(dev.getString("SummaryMac")));
        OneTouchLog.info(TAG, "isNeedRejectRecvOneTouchDev: " + ret);
        return ret;
    }

    /**
     * 判断是否为目标设备
     *
     * @param devId       设备id
     * @param platform    平台类型
     * @param triggerType 触发类型
     * @return 是否为目标设备
     */
    public boolean isOneTouchReceive(String devId, String platform, int triggerType) {
        // Tells whether an incoming transfer is the one this device waits for. It needs a non-idle
        // receive state and a non-empty id. IOS peers always match, and other peers must equal the
        // stored peer's Summary or SummaryMac.
        if (TextUtils.isEmpty(devId) || receiveState == ReceiveState.IDLE) {
            return false;
        }

        if (IOS.equals(platform)) {
            return true;
        }

        BaseBundle dev = oneTouchBundle;
        if (dev == null) {
            OneTouchLog.warn(TAG, "isOneTouchReceive: dev null");
            return false;
        }

        boolean ret = (devId.equals(dev.getString("Summary")) || devId.equals(dev.getString("SummaryMac")));
        OneTouchLog.info(TAG, "isOneTouchReceive: " + ret);
        return ret;
    }

    /**
     * Busy means a send is in any non-idle state or a receive has gone past waiting. For example,
     * IDLE/WAITING_RECEIVE returns false, while IDLE/RECEIVING or WAITING_SEND/IDLE returns true.
     */
    public boolean isSharingNow() {
        OneTouchLog.info(TAG, "isSharingNow: mSendState=" + sendState + " mReceiveState=" +
                receiveState + " mTouchId=" + touchId);

        // 发送空闲且没有正在接收时，返回false
        if (sendState == SendState.IDLE &&
                (receiveState == ReceiveState.IDLE || receiveState == ReceiveState.WAITING_RECEIVE)) {
            return false;
        }
        return true;
    }

    /**
     * Animation and UI callbacks for both roles. It turns user choices (confirm, reject, cancel,
     * peer selection) into service calls and state resets, and it tracks whether an animation is
     * showing.
     */
    private class ShareCallback implements AnimationCallback {
        /**
         * Read by finishSendWithError to decide whether to defer the capsule to onAnimationEnd.
         */
        private boolean animating = false;

        @Override
        public void onReject() {
            OneTouchLog.debug(TAG, "onReject");
            shareHelper.rejectReceive(sessionId);
            notifyShareTaskFinish(touchId, 3, 0);
            removeReceiveState();
        }

        @Override
        public void onAnimationEnd(boolean isSender) {
            OneTouchLog.debug(TAG, "onAnimationEnd isSender " + isSender);
            animating = false;
            if (isSender) {
                notifyAnimation(1, "");
            }
            if (confirmStatus != null) {
                OneTouchCapsuleManager.getInstance().showNotification(context, confirmStatus);
                confirmStatus = null;
            }
        }

        private void processUncertainDeviceSelected(Bundle devBundle) {
            processTouchDeviceFoundOnSender(devBundle);
        }

        @Override
        public void onUncertainDeviceSelected(Bundle devBundle) {
            OneTouchLog.info(TAG, "onUncertainDeviceSelected: " + devBundle);
            // Posted so the sender setup runs on the handler's looper along with the timeouts.
            handler.post(() -> processUncertainDeviceSelected(devBundle));
        }

        private void processUncertainDeviceUnselected() {
            handler.removeMessages(MSG_WAITING_SEND_TIMEOUT);
            notifyShareTaskFinish(touchId, 3, 0);
            removeSendState();
        }

        @Override
        public void onUncertainDeviceUnselected() {
            // The capsule is cleared at once. The sender reset runs later on the handler's looper.
            OneTouchLog.info(TAG, "onUncertainDeviceUnselected");
            confirmStatus = null;
            handler.post(() -> processUncertainDeviceUnselected());
        }

        @Override
        public void onProgress(int progress) {
            TouchRecordHelper.getInstance(context).recordProgress(touchId, progress);
        }

        @Override
        public void onPreviewDataReady() {
            OneTouchLog.info(TAG, "onPreviewDataReady");
        }

        @Override
        public void onAnimationStart(boolean isSender) {
            OneTouchLog.debug(TAG, "onAnimationStart isSender " + isSender);
            animating = true;
            if (isSender) {
                notifyAnimation(0, "");
            }
        }

        @Override
        public boolean onThumbnailSet(byte[] thumbnailBytes) {
            OneTouchLog.info(TAG, "onThumbnailSet");
            return shareHelper.setThumbnail(thumbnailBytes);
        }

        @Override
        public void onReceive() {
            OneTouchLog.debug(TAG, "onReceive");
            receiveState = ReceiveState.RECEIVING;
            shareHelper.confirmReceive(sessionId);
        }

        @Override
        public void onCancel() {
            OneTouchLog.debug(TAG, "onCancel");
            if (receiveState == ReceiveState.RECEIVING) {
                shareHelper.cancelReceive(sessionId);
            } else {
                handler.removeMessages(MSG_WAITING_RECEIVE_TIMEOUT);
            }
            receiveState = ReceiveState.IDLE;
            notifyShareTaskFinish(touchId, 3, 0);
            removeReceiveState();
        }
    }

    /**
     * Maps each expired timeout to its result. The sender timeouts fail the send with -1200001,
     * -1200002 or -1200003, the receiver timeouts fail the receive, and the reject timeout only
     * forgets the blocked peer.
     */
    private class SendStateHandler extends Handler {
        SendStateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OneTouchLog.debug(TAG, "SendStateHandler: what = " + msg.what);
            switch (msg.what) {
                case MSG_DEVICE_FINDING_TIMEOUT:
                    finishSendWithError(touchId, -1200001,
                        CapsuleStatus.SENDER_WAIT_SEND_TIMEOUT_FAIL);
                    break;
                case MSG_START_SEND_TIMEOUT:
                    finishSendWithError(touchId, -1200002,
                        CapsuleStatus.SENDER_SHARE_FAIL);
                    break;
                case MSG_WAITING_SEND_TIMEOUT:
                    finishSendWithError(touchId, -1200003, null);
                    break;
                case MSG_WAITING_RECEIVE_TIMEOUT:
                    handleWaitingReceiveTimeout(-1200002);
                    break;
                case MSG_IOS_CONNECTING_TIMEOUT:
                    handleIosConnectingTimeout();
                    break;
                case MSG_RECV_CONFIRM_TIMEOUT:
                    handleWaitingReceiveTimeout(-1200004);
                    break;
                case MSG_REJECT_RECV_TIMEOUT:
                    clearRejectRecvTimeout();
                    break;
                default:
                    break;
            }
        }
    }
}
