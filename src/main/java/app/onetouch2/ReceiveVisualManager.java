/*
 * Receiving-side visual manager. An IDENTIFY trigger gets both timeouts set to 2750 ms, and every
 * other trigger gets 3000 ms and 15000 ms. Construction starts the waiting and maximum timers and
 * also an empty-touch timer. For IDENTIFY, the identify animation goes straight on to the transfer
 * animation, whose six-message timeline runs only for TRANS and for the types 1002, 1003 and 1004.
 */
package app.onetouch2;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.log.OneTouchLog;

import state.TriggerType;

/**
 * 接收设备视觉点亮及动画管理类
 */
public class ReceiveVisualManager extends BaseVisualManager {
    public ReceiveVisualManager(Context context, int triggerType, ViewGroup container,
        WindowManager windowManager, OneTouchAudioManager controller, HapticEffectPlayer hapticPlayer) {
        super(context, triggerType, container, windowManager, controller, hapticPlayer);
        // For IDENTIFY the minimum and maximum are equal, 2750 ms, which matches the delay of the
        // last transfer message, 6006.
        if (type == TriggerType.IDENTIFY) {
            setMinAnimationTimeout(2750);
        } else {
            setMinAnimationTimeout(3000);
        }

        if (type == TriggerType.IDENTIFY) {
            setMaxAnimationTimeout(2750);
        } else {
            setMaxAnimationTimeout(15000);
        }
        startWaitConnectingTimeout();
        // 超时任务
        startMaxTimeout();
        // Of the three visual managers here, only the receiver starts this timer.
        startEmptyTouchTimer();
    }

    /**
     * The parent runs its identify work first; for IDENTIFY, the transfer step follows at once
     * without waiting for a later trigger.
     */
    @Override
    protected void startIdentifyAnimation() {
        super.startIdentifyAnimation();
        OneTouchLog.info("ReceiveVisualManager", "start identif animation, isShowing: " + showing);
        if (type == TriggerType.IDENTIFY) {
            //直接执行传输动画
            startTransAnimation();
        }
    }

    @Override
    public void startTransAnimation() {
        super.startTransAnimation();
        int MIN_DELAY = 425;
        // 按时间顺序发送传输动画各阶段消息
        if (type == TriggerType.TRANS || type == 1002
                || type == 1003 || type == 1004) {
            // Queued messages: 6004 at once, 6008 at 425 ms, 6003 at 850 ms, 6005 at 1400 ms, 6007
            // at 2075 ms and 6006 at 2750 ms.
            handler.sendEmptyMessage(6004);
            handler.sendEmptyMessageDelayed(6008, MIN_DELAY);
            handler.sendEmptyMessageDelayed(6003, MIN_DELAY * 2);
            handler.sendEmptyMessageDelayed(6005, 1400L);
            handler.sendEmptyMessageDelayed(6007, 2075L);
            handler.sendEmptyMessageDelayed(6006, 2750L);
        }
    }
}
