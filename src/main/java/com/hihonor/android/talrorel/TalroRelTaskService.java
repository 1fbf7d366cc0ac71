/*
 * Bound service that takes commands from a client over Binder, runs them on a handler thread, and
 * routes them to a share handler chosen from JSON fields. sendCommand posts each command onto
 * sHandler, so every handle method and every change to shareMode runs on that one looper. NFC
 * touch and touch-device commands pick shareMode; device-lost, app-status and share commands reuse
 * whatever was picked last. In the reverse direction, Messages with a what code and a String obj
 * sent to getHandler() are mapped through MessageType to notifyState on the single registered
 * callback. sHandler exists only after onCreate succeeds with the feature allowed, and it is
 * cleared in onDestroy.
 */
package com.hihonor.android.talrorel;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import app.log.OneTouchLog;
import app.log.TalroRelThread;
import app.log.OtShareUtils;
import app.scheduler.FileShareManager;
import app.share.ShareData;
import onetouch.share.TalroRelManager;
import onetouch.share.TouchCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class TalroRelTaskService extends Service {
    /**
     * Static so the enum constants can reach it; it holds at most one client, and a later register
     * replaces the earlier one.
     */
    private static IOneTouchTaskServiceCallback sCallback = null;

    /**
     * Null before onCreate, when the feature is disallowed, and after onDestroy; while null,
     * commands are dropped.
     */
    private static MessageHandler sHandler = null;

    /**
     * Created lazily in onBind and returned for every later bind.
     */
    private ServiceBinder binderStub = null;

    /**
     * Share handler picked by the latest touch or device command; it can be set to null when
     * selection fails, and later commands then do nothing.
     */
    private TouchCallback shareMode = null;

    /**
     * Binder calls arrive on binder pool threads; every method hands its work off to the handler's
     * looper.
     */
    private class ServiceBinder extends IOneTouchTaskServiceBinder.OneTouchTaskServiceBinderStub {
        @Override public void sendCommand(int msgFlag, String msg, ShareData data, Bundle extra) {
            // Reading the static once means a concurrent onDestroy cannot null it between the
            // check and the post.
            MessageHandler handler = sHandler;
            if (handler == null) {
                OneTouchLog.error("TalroRelTaskService", "sendCommand: handler is null!");
                return;
            }
            // Argument order changes here: extra is passed before data to dispatchCommand.
            handler.post(() -> dispatchCommand(msgFlag, msg, extra, data));
        }
        @Override public void registerCallback(IOneTouchTaskServiceCallback callback) {
            setCallback(callback);
        }
        @Override public void unregisterCallback(IOneTouchTaskServiceCallback callback) {
            // The argument is ignored; any registered callback is cleared, not just a matching
            // one.
            setCallback(null);
        }

        private void setCallback(IOneTouchTaskServiceCallback callback) {
            MessageHandler handler = sHandler;
            // With no handler, there is no queue to stay ordered with, so the field is written
            // directly on the binder thread.
            if (handler == null) {
                sCallback = callback;
            } else {
                // Posting orders the assignment after dispatches already queued on the handler.
                handler.post(() -> sCallback = callback);
            }
        }

        /**
         * Flag routing: 1 NFC touch, 2 touch device, 3 share, 4 app status, 5 device lost. For
         * example, flag 4 with "{\"status\":1}" reaches handleAppStatus; flag 9 is only logged.
         */
        private void dispatchCommand(int msgFlag, String info, Bundle extra, ShareData data) {
            switch (msgFlag) {
                case 3:
                    OneTouchLog.debug("TalroRelTaskService", "handleCommand: MSG_FLAG_SHARE");
                    handleShare(info, data);
                    break;
                case 1:
                    OneTouchLog.debug("TalroRelTaskService", "handleCommand: MSG_FLAG_NFC_TOUCH_EVENT");
                    handleNfcTouchEvent(info, extra);
                    break;
                case 2:
                    OneTouchLog.debug("TalroRelTaskService", "handleCommand: MSG_FLAG_TOUCH_DEVICE");
                    handleOneTouchDevice(info, extra);
                    break;
                case 5:
                    OneTouchLog.debug("TalroRelTaskService", "handleCommand: MSG_FLAG_TOUCH_DEVICE_LOST");
                    handleTouchDeviceLost(info, extra);
                    break;
                case 4:
                    OneTouchLog.debug("TalroRelTaskService", "handleCommand: MSG_FLAG_ON_APP_STATUS");
                    handleAppStatus(info);
                    break;
                default:
                    OneTouchLog.error("TalroRelTaskService", "handleCommand: unknown msgFlag = " + msgFlag);
                    break;
            }
        }
    }

    /**
     * Maps a Message what code to a notifyState call on sCallback, where each constant passes its
     * own code as the state flag. For example, what 6 with obj "pkg" becomes notifyState(6,
     * "pkg").
     */
    public enum MessageType {
        CB_MSG_TYPE_CLEAR_INVALID_TOUCH_TASK(8) {
            @Override
            public void dispatch(Message message) {
                // Every callback constant follows the same rules: with no callback the message is
                // dropped, a non-String obj is skipped silently, and RemoteException is logged and
                // swallowed.
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_CLEAR_INVALID_TOUCH_TASK " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(8, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_CLEAR_INVALID_TOUCH_TASK RemoteException");
                }
            }
        },
        CB_MSG_TYPE_STOP_DEVICE_FINDING(7) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_STOP_DEVICE_FINDING " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(7, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_STOP_DEVICE_FINDING RemoteException");
                }
            }
        },
        CB_MSG_TYPE_TOUCH_TASK_SEND_CONNECTED(6) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_SEND_CONNECTED " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(6, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_SEND_CONNECTED RemoteException");
                }
            }
        },
        CB_MSG_TYPE_TOUCH_TASK_START_RECEIVE(5) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_START_RECEIVE " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(5, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_START_RECEIVE RemoteException");
                }
            }
        },
        CB_MSG_TYPE_TOUCH_TASK_START_SEND(4) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_START_SEND " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(4, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_START_SEND RemoteException");
                }
            }
        },
        CB_MSG_TYPE_TOUCH_WAITING_SEND(3) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_WAITING_SEND " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(3, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_WAITING_SEND RemoteException");
                }
            }
        },
        CB_MSG_TYPE_TOUCH_TASK_RESULT(2) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    OneTouchLog.debug("TalroRelTaskService", "CB_MSG_TYPE_TOUCH_TASK_RESULT " + message.obj);
                    if (message.obj instanceof String) {
                        sCallback.notifyState(2, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "animateStateCb RemoteException");
                }
            }
        },
        CB_MSG_TYPE_ANIMATION(1) {
            @Override
            public void dispatch(Message message) {
                if (null == sCallback) {
                    OneTouchLog.error("TalroRelTaskService", "sCallback is null!");
                    return;
                }

                try {
                    // Unlike the other constants, this one logs nothing before notifying.
                    if (message.obj instanceof String) {
                        sCallback.notifyState(1, (String)(message.obj));
                    }
                } catch (RemoteException e) {
                    OneTouchLog.error("TalroRelTaskService", "animateStateCb RemoteException");
                }
            }
        },
        /**
         * Fallback for unmatched codes; dispatch does nothing.
         */
        BC_MSG_UNKNOWN(-1) {
            @Override
            public void dispatch(Message message) {
            }
        };

        private final int msgCode;

        /**
         * Linear scan over all constants. A what of -1 matches BC_MSG_UNKNOWN in the loop and
         * returns without the error log; any other unmatched code is logged first.
         */
        public static MessageType fromMsgCode(int msgCode) {
            for (MessageType type : MessageType.values()) {
                if (type.getMsgCode() == msgCode) {
                    return type;
                }
            }

            OneTouchLog.error("TalroRelTaskService", "Can't find any message by msgCode: " + msgCode);

            return BC_MSG_UNKNOWN;
        }


        public abstract void dispatch(Message message);

        public int getMsgCode() {
            return msgCode;
        }

        MessageType(int msgCode) {
            this.msgCode = msgCode;
        }
    }

    public static class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        /**
         * Runs on the looper passed to the constructor, which is the same looper that runs posted
         * commands.
         */
        @Override public void handleMessage(Message message) {
            OneTouchLog.info("TalroRelTaskService", "OneTouchTaskServiceHandler handle message id :" + message.what);
            MessageType type = MessageType.fromMsgCode(message.what);
            type.dispatch(message);
        }
    }

    /**
     * May return null before onCreate, when the feature is disallowed, or after onDestroy, so
     * callers must check before sending.
     */
    public static MessageHandler getHandler() {
        return sHandler;
    }

    // 按私有业务ID选择分享模式，不支持时返回null
    private TouchCallback selectShareMode(String pvtBizId, int kitBizId, boolean hasReqIntent) {
        // A switch on a String throws NullPointerException for null; both callers pass optString
        // results with a "share" default.
        switch (pvtBizId) {
            case "changcheng":
            case "doll":
            case "printer": {
                return TalroRelManager.getInstance(getApplicationContext());
            }
            case "share": {
                // 有分享意图时，KitBiz必须包含分享位
                if (!hasReqIntent || ((kitBizId & 1) != 0)) {
                    return FileShareManager.getInstance(getApplicationContext());
                }
                OneTouchLog.error("TalroRelTaskService", "getShareMode return null, pvtBiz=" + pvtBizId
                        + " kitBiz=" + kitBizId + " hasIntent=true");
                return null;
            }
            default: {
                OneTouchLog.warn("TalroRelTaskService", "other share,unsupported privateBizId "+pvtBizId);
                return null;
            }
        }
    }

    /**
     * touchId and triggerType are required; if either is missing, getInt throws, the exception is
     * caught and logged, and shareMode keeps its previous value because the assignment comes
     * later.
     */
    private void handleNfcTouchEvent(String json, Bundle extra) {
        if (null == json) {
            OneTouchLog.error("TalroRelTaskService", "handleNfcTouchEvent: message is null!");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            int touchId = jsonObject.getInt("touchId");

            int triggerType = jsonObject.getInt("triggerType");

            // Defaults for absent fields are kitBizId 0, hasShareIntent false and privateBizId
            // "share", so a minimal message selects FileShareManager.
            int kitBizId = jsonObject.optInt("kitBizId", 0);
            boolean hasReqIntent = jsonObject.optBoolean("hasShareIntent");
            String pvtBizId = jsonObject.optString("privateBizId", "share");
            OneTouchLog.info("TalroRelTaskService", "handleNfcTouchEvent: pvtBiz= " + pvtBizId +
                ", kitBiz: " + kitBizId + ", hasIntent: " + hasReqIntent);

            // Overwritten even with null, which makes later device-lost, app-status and share
            // commands no-ops until a selection succeeds.
            shareMode = selectShareMode(pvtBizId, kitBizId, hasReqIntent);
            if (shareMode != null) {
                shareMode.onNfcTouchEvent(touchId, triggerType, hasReqIntent, jsonObject, extra);
            } else {
                // The event is still delivered to TalroRelManager when selection fails, but
                // shareMode stays null.
                TalroRelManager.getInstance(getApplicationContext()).onNfcTouchEvent(touchId, triggerType, hasReqIntent, jsonObject, extra);
                OneTouchLog.error("TalroRelTaskService", "handleNfcTouchEvent mShareMode null, pvtBizId=" + pvtBizId);
            }
        } catch (JSONException e) {
            OneTouchLog.error("TalroRelTaskService", "handleNfcTouchEvent Exception " + e.getLocalizedMessage());
        }
    }

    private void handleOneTouchDevice(String json, Bundle devBundle) {
        OneTouchLog.info("TalroRelTaskService", "handleOneTouchDevice: " + json);
        // Both the JSON and the device bundle are required here, unlike the NFC path, where extra
        // may be null.
        if (null == json || null == devBundle) {
            OneTouchLog.error("TalroRelTaskService", "handleOneTouchDevice: message or devBundle is null!");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            int touchId = jsonObject.getInt("touchId");

            boolean hasReqIntent = jsonObject.optBoolean("hasShareIntent");

            int kitBizId = jsonObject.optInt("kitBizId", 0);
            String pvtBizId = jsonObject.optString("privateBizId", "share");

            // Same selection as the NFC path, but a null result has no fallback, so the device
            // event is dropped.
            shareMode = selectShareMode(pvtBizId, kitBizId, hasReqIntent);
            if (shareMode != null) {
                shareMode.onTouchWaiting(touchId, devBundle, jsonObject);
            } else {
                OneTouchLog.error("TalroRelTaskService", "handleOneTouchDevice mShareMode null, pvtBizId=" + pvtBizId);
            }
        } catch (JSONException e) {
            OneTouchLog.error("TalroRelTaskService", "handleOneTouchDevice Exception " + e.getLocalizedMessage());
        }
    }

    private void handleTouchDeviceLost(String info, Bundle extra) {
        // Only extra is forwarded, and it may be null when the client sent no Bundle.
        if (null != shareMode) {
            shareMode.onExtraBundle(extra);
        }
    }

    private void handleAppStatus(String json) {
        if (null == json) {
            OneTouchLog.error("TalroRelTaskService", "handleAppStatus: message is null!");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // status is required; extParam falls back to an empty string when absent.
            int status = jsonObject.getInt("status");
            String extParam = jsonObject.optString("extParam");

            if (shareMode != null) {
                shareMode.onAppStatus(status, extParam);
            } else {
                OneTouchLog.error("TalroRelTaskService", "handleAppStatus mShareMode null " + json);
            }
        } catch (JSONException e) {
            OneTouchLog.error("TalroRelTaskService", "handleCommand Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * data may be null when the client sent no ShareData, and it is passed on as is.
     */
    private void handleShare(String info, ShareData data) {
        if (null != shareMode) {
            shareMode.onShareEvent(data);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent, a disallowed feature or a missing action each return a null binding, so
        // the client gets no interface.
        if (intent == null) {
            return null;
        }

        if (!OtShareUtils.isOneTouchAllowed()) {
            OneTouchLog.warn("TalroRelTaskService", "onBind: no support talroRel!");
            return null;
        }

        String action = intent.getAction();
        OneTouchLog.info("TalroRelTaskService", "onBind: action = " + action);
        if (action == null) {
            return null;
        }

        if (binderStub == null) {
            binderStub = new ServiceBinder();
        }

        return binderStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!OtShareUtils.isOneTouchAllowed()) {
            OneTouchLog.warn("TalroRelTaskService", "no support talroRel!");
            return;
        }
        // Prefers the shared worker looper; if none exists, commands and callbacks run on the main
        // thread.
        if (TalroRelThread.getThreadLooper() != null) {
            sHandler = new MessageHandler(TalroRelThread.getThreadLooper());
        } else {
            sHandler = new MessageHandler(Looper.getMainLooper());
        }
    }

    @Override
    public void onDestroy() {
        OneTouchLog.warn("TalroRelTaskService", "onDestroy");
        super.onDestroy();
        // Mirrors onCreate: when the feature is disallowed, there is nothing to clear.
        if (!OtShareUtils.isOneTouchAllowed()) {
            return;
        }
        binderStub = null;
        // After this, sendCommand drops commands, setCallback writes sCallback directly, and
        // getHandler returns null.
        sHandler = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        OneTouchLog.info("TalroRelTaskService", "onUnbind");
        // Service's default returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}
