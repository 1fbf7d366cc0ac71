/*
 * Collects results whose IsCertain flag is false during a timed window and reports progress to a
 * CollectCallback on a handler thread. The phase is read from pending handler messages rather than
 * from flags: a pending message 2 means the first phase (up to 2750 ms) is running, and a pending
 * message 3 means the 15 s window is open. A certain result during the first phase is dispatched
 * at once and ends collection. A result is stored only when its shortUserId matches the current
 * user id and its TouchDeviceId is not already present.
 */
package device.collect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import state.TriggerType;
import app.log.HonorIdUtils;
import app.log.OneTouchLog;
import app.log.TalroRelThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UncertainDeviceCollector {

    /**
     * Volatile because callers write it while the handler thread reads it when messages are
     * delivered.
     */
    private volatile int scene;

    /**
     * Keys are the result Bundles themselves. Callbacks receive this live map rather than a copy.
     */
    private final Map<Bundle, JSONObject> pendingDevices = new ConcurrentHashMap<>();

    /**
     * Stays -1 until tryToCollect sees a scene change.
     */
    private volatile int myUserId = -1;

    private final Handler handler = new Handler(TalroRelThread.getThreadLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 start; 5 and 6 stage on and off; 2 first phase done; 4 device set
            // changed; 3 window end; 7 dispatched result; 8 scene switch, with arg1 as the new
            // scene and arg2 as the previous one; 9 user id expired.
            switch (msg.what) {
                case 1: {
                    listener.onCollectStart(scene);
                    break;
                }

                case 2: {
                    listener.onFirstPhaseDone(scene, pendingDevices, myUserId);
                    break;
                }

                case 3: {
                    stopCollecting();
                    break;
                }

                case 4: {
                    listener.onDeviceCollected(scene, pendingDevices, myUserId);
                    break;
                }

                case 5: {
                    listener.onStageChanged(true);
                    break;
                }

                case 6: {
                    listener.onStageChanged(false);
                    break;
                }

                case 7: {
                    Pair<Bundle, JSONObject> result = (Pair) msg.obj;
                    listener.onTriggered(scene, result.first, result.second);
                    break;
                }

                case 8: {
                    listener.onUserIdSwitched(msg.arg1, msg.arg2);
                    break;
                }

                case 9: {
                    listener.onUserIdExpired(scene);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    private final Context context;

    private final CollectCallback listener;

    public UncertainDeviceCollector(Context context, CollectCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    private boolean collect(Bundle floatResult, JSONObject devices) {
        // A missing shortUserId reads as 0.
        int devUserId = floatResult.getInt("shortUserId", 0);
        if (devUserId != myUserId) {
            OneTouchLog.warn("UncertainDeviceCollector",
                    "collect: diff account, myUserId: " + myUserId + ", devUserId: " + devUserId);
            return false;
        }

        OneTouchLog.info("UncertainDeviceCollector",
                "collect: same account, myUserId: " + myUserId + ", devUserId: " + devUserId);

        String devId = floatResult.getString("TouchDeviceId");
        // The scan runs over the stored Bundles because keys compare by Bundle identity, not by
        // device id.
        for (Bundle it : pendingDevices.keySet()) {
            if (TextUtils.equals(devId, it.getString("TouchDeviceId"))) {
                OneTouchLog.warn("UncertainDeviceCollector", "collect: repeated device: " + devId);
                return false;
            }
        }

        pendingDevices.put(floatResult, devices);
        OneTouchLog.info(
                "UncertainDeviceCollector", "collect: " + devId + ", size=" + pendingDevices.size());
        return true;
    }

    private void collectUncertain(Bundle floatResult, JSONObject devices) {
        boolean result = collect(floatResult, devices);
        if (result) {
            // The refresh callback fires only when a device was actually added.
            handler.sendEmptyMessage(4);
        }
    }

    private void dispatchResult(Bundle floatResult, JSONObject directDevices) {
        handler.sendMessage(Message.obtain(handler, 7, new Pair<>(floatResult, directDevices)));

        int triggerType = floatResult.getInt("TriggerType", 0);
        // A STAGE_END trigger also posts message 6, which turns the stage off.
        if (triggerType == TriggerType.STAGE_END) {
            handler.sendEmptyMessage(6);
        }
    }

    private void removeByTouchDevice(String touchDeviceId, Bundle floatResult, JSONObject devices){
        // TextUtils.equals treats two nulls as equal, so a null id removes entries whose id is
        // also null.
        if (TextUtils.equals(floatResult.getString("TouchDeviceId"), touchDeviceId)) {
            pendingDevices.remove(floatResult);
        }
    }

    private void removeSameTouchDevice(Bundle floatResult) {
        String touchDeviceId = floatResult.getString("TouchDeviceId");
        // Removing entries inside forEach is allowed on a ConcurrentHashMap because its iteration
        // is weakly consistent.
        pendingDevices.forEach((bd, device) -> removeByTouchDevice(touchDeviceId,bd,device));
    }

    private void removeAndRefresh(Bundle floatResult) {
        removeSameTouchDevice(floatResult);
        handler.sendEmptyMessage(4);
    }

    /**
     * Timeline from the call: start now, stage on at 2650 ms, first phase done at 2750 ms, window
     * end at 15000 ms.
     */
    private void startCollecting() {
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(5, 2650L);
        handler.sendEmptyMessageDelayed(2, 2750L);
        handler.sendEmptyMessageDelayed(3, 15000L);
    }

    public void stopCollecting() {
        pendingDevices.clear();
        // Removing messages 2 and 3 is what ends both phases, since their presence is the phase
        // test. Messages 1, 4, 6, 7, 8 and 9 that are already queued are still delivered.
        handler.removeMessages(5);
        handler.removeMessages(2);
        handler.removeMessages(3);
        OneTouchLog.info("UncertainDeviceCollector", "stop");
    }

    public boolean tryToCollect(int scene, Bundle floatResult, JSONObject devices) {
        // 是否在动作发生后收集碰一碰（100%）信息阶段
        boolean isMillstoneNotReached = handler.hasMessages(2);
        // 是否在触发后收集信息阶段
        boolean isStillCollecting = handler.hasMessages(3);
        // A missing IsCertain flag counts as certain.
        boolean isCertain = floatResult.getBoolean("IsCertain", true);

        OneTouchLog.info("UncertainDeviceCollector",
                "tryToCollect: isMillstoneNotReached=" + isMillstoneNotReached
                        + ", isStillCollecting=" + isStillCollecting + ", isCertain=" + isCertain);

        // 尝试收集阶段（100%）
        if (isMillstoneNotReached) {
            // An uncertain result here is stored without a refresh, because message 2 later
            // reports the whole map.
            if (isCertain) {
                dispatchResult(floatResult, devices);
                stopCollecting();
            } else {
                collect(floatResult, devices);
            }
            return true;
        }

        // 触发后收集设备信息阶段
        if (isStillCollecting) {
            // Certain results during the second phase are dropped but still reported as handled.
            if (!isCertain) {
                collectUncertain(floatResult, devices);
            }
            return true;
        }

        // 判断是否需要收集信息（无确定性）
        if (isCertain) {
            // Returning false tells the caller the result was not taken: no window is open and the
            // result is certain.
            return false;
        }

        // 设置初始用户 ID, 在场景发生变化 / 第一次收集时执行
        if (this.scene != scene) {
            // The user id is refreshed only on a scene change. Message 9 fires after 2750 ms
            // unless a successful collect cancels it.
            this.myUserId = HonorIdUtils.getShortHonorId(context);
            handler.sendEmptyMessageDelayed(9, 2750L);
        }

        this.scene = scene;
        // Entries left from an earlier window are discarded before a new window starts.
        pendingDevices.clear();

        boolean result = collect(floatResult, devices);
        if (result) {
            // 清理初始用户 ID 设置的过时信息
            if (handler.hasMessages(9)) {
                handler.removeMessages(9);
            }
            // 设置延时收集
            startCollecting();
        }

        return true;
    }

    public boolean onSceneChanged(int scene) {
        boolean isStillCollecting = handler.hasMessages(3);
        if (!isStillCollecting) {
            // Returns false when no window is open.
            return false;
        }

        boolean isMillstoneNotReached = handler.hasMessages(2);
        if (isMillstoneNotReached) {
            if (this.scene == scene) return true;

            // On a scene switch during the first phase, stage-on is cancelled and message 2 is
            // re-posted 15000 ms from now. The first-phase test therefore stays true until that
            // message fires or stopCollecting removes it.
            handler.removeMessages(5);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 15000L);

            handler.sendEmptyMessage(6);

            // 设置用户 ID 切换结束信号
            handler.sendMessage(Message.obtain(handler, 8, scene, this.scene));

            this.scene = scene;
            return true;
        } else {
            // After the first phase, a scene change only re-signals stage on and keeps the stored
            // scene.
            handler.sendEmptyMessage(5);
            return true;
        }
    }

    public void removeTouchDevice(Bundle floatResult) {
        boolean isMillstoneNotReached = handler.hasMessages(2);
        boolean isStillCollecting = handler.hasMessages(3);

        // During the first phase the removal is silent. Later, a refresh (message 4) is posted
        // after the removal.
        if (isMillstoneNotReached) {
            removeSameTouchDevice(floatResult);
        } else if (isStillCollecting) {
            removeAndRefresh(floatResult);
        }
    }

    /**
     * All callback methods run on the handler's looper thread.
     */
    public interface CollectCallback {
        void onCollectStart(int scene);

        void onStageChanged(boolean isCollecting);

        void onDeviceCollected(int scene, Map<Bundle, JSONObject> pendingDevices, int myUserId);

        void onFirstPhaseDone(int scene, Map<Bundle, JSONObject> pendingDevices, int myUserId);

        void onTriggered(int scene, Bundle floatResult, JSONObject directDevices);

        void onUserIdSwitched(int scene, int prevScene);

        void onUserIdExpired(int scene);
    }
}
