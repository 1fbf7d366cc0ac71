/*
 * Sending-side visual manager. Its timeouts are 2750 ms for both when the trigger is IDENTIFY, and
 * 3000 ms and 15000 ms otherwise. Construction starts the waiting and maximum timers but no
 * empty-touch timer. For IDENTIFY, the identify animation chains into the transfer animation. That
 * timeline is the receiver's minus the 6007 step, and it runs for TRANS and for the types 1002,
 * 1003 and 1004.
 */
package app.onetouch2;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.log.OneTouchLog;

import state.TriggerType;

/**
 * 发送设备视觉点亮及动画管理类
 */
public class SendVisualManager extends BaseVisualManager {
    public SendVisualManager(Context context, int triggerType, ViewGroup container, WindowManager windowManager,
        OneTouchAudioManager controller, HapticEffectPlayer hapticPlayer) {
        super(context, triggerType, container, windowManager, controller, hapticPlayer);

        if (type == TriggerType.IDENTIFY) {
            setMinAnimationTimeout(2750);
        } else {
            setMinAnimationTimeout(3000);
        }

        // With IDENTIFY the window is fixed at 2750 ms, the same delay as the final 6006 message.
        if (type == TriggerType.IDENTIFY) {
            setMaxAnimationTimeout(2750);
        } else {
            setMaxAnimationTimeout(15000);
        }
        startWaitConnectingTimeout();
        startMaxTimeout();
    }

    @Override
    protected void startIdentifyAnimation() {
        super.startIdentifyAnimation();
        OneTouchLog.info("SendVisualManager", "start identif animation, isShowing: " + showing);
        if (type == TriggerType.IDENTIFY) {
            //直接执行传输动画
            startTransAnimation();
        }
    }

    /**
     * The trigger type is logged before the type check, so the log also shows triggers that queue
     * no messages.
     */
    @Override
    public void startTransAnimation() {
        super.startTransAnimation();
        OneTouchLog.info("SendVisualManager", "startTrans triggerType: " + type);
        int MIN_DELAY = 425;
        // 按时间顺序发送传输动画各阶段消息
        if (type == TriggerType.TRANS || type == 1002
                || type == 1003 || type == 1004) {
            // Queued messages: 6004 at once, 6008 at 425 ms, 6003 at 850 ms, 6005 at 1400 ms and
            // 6006 at 2750 ms; unlike the receiver, there is no 6007.
            handler.sendEmptyMessage(6004);
            handler.sendEmptyMessageDelayed(6008, MIN_DELAY);
            handler.sendEmptyMessageDelayed(6003, MIN_DELAY * 2);
            handler.sendEmptyMessageDelayed(6005, 1400L);
            handler.sendEmptyMessageDelayed(6006, 2750L);
        }
    }
}
