/*
 * Sets up the shared BaseVisualManager for a plain trigger, with a 3000 ms minimum and a 15000 ms
 * maximum animation timeout, and starts its waiting and maximum timers during construction. For a
 * TRANS trigger only, the transfer animation queues a fixed timeline of handler messages.
 */
package app.onetouch2;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import state.TriggerType;

/**
 * 其他场景视觉点亮及动画管理类
 */
public class PlainVisualManager extends BaseVisualManager {
    public PlainVisualManager(Context context, int triggerType, ViewGroup container, WindowManager windowManager,
        OneTouchAudioManager controller, HapticEffectPlayer hapticPlayer) {
        super(context, triggerType, container, windowManager, controller, hapticPlayer);
        // The timeouts are set before the two timers are started.
        setMinAnimationTimeout(3000);
        setMaxAnimationTimeout(15000);
        startWaitConnectingTimeout();
        startMaxTimeout();
    }

    @Override
    public void startTransAnimation() {
        super.startTransAnimation();
        // Timeline after this call: 6004 at once, 6008 at 425 ms, 6003 at 850 ms, 6005 at 1400 ms,
        // 6007 at 2075 ms and 6006 at 2750 ms.
        int MIN_DELAY = 425;
        // 按时间顺序发送传输动画各阶段消息
        if (type == TriggerType.TRANS) {
            handler.sendEmptyMessage(6004);
            handler.sendEmptyMessageDelayed(6008, MIN_DELAY);
            handler.sendEmptyMessageDelayed(6003, MIN_DELAY * 2);
            handler.sendEmptyMessageDelayed(6005, 1400L);
            handler.sendEmptyMessageDelayed(6007, 2075L);
            handler.sendEmptyMessageDelayed(6006, 2750L);
        }
    }

    /**
     * Returns true from the moment a TRANS transfer animation queues its last message until the
     * handler takes or removes 6006, roughly 2750 ms later.
     */
    public boolean isFinalTimeoutPending() {
        return handler.hasMessages(6006);
    }
}
