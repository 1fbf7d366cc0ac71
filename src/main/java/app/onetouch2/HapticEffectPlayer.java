/*
 * Plays a vibration pattern, given as a string, through the platform classes
 * android.os.DynamicEffect and android.os.HapticPlayer, which are reached only by reflection.
 * playEffect first checks the system setting haptic_feedback_enabled. It then builds an effect
 * from the string, wraps it in a player and starts the player if the player reports itself
 * available; any failure along the way is logged and swallowed.
 */
package app.onetouch2;

import android.content.Context;
import android.provider.Settings;

import app.log.OneTouchLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 触感反馈效果播放类
 */
public class HapticEffectPlayer {
    private Context context;        // 应用上下文

    public HapticEffectPlayer(Context context) {
        this.context = context;
    }

    /**
     * The caller keeps running whether or not anything vibrates: no result is returned and no
     * exception escapes.
     */
    public void playEffect(String HapticsEffect) {
        // The setting is read with a default of 0, so a missing setting counts as off; only the
        // value 1 lets playback go ahead.
        if (context == null
                || Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0) != 1) {
            OneTouchLog.info("OneTouchVibratorManager", "context is null or haptic_feedback_enabled is off");
            return;
        }

        try {
            OneTouchLog.info("OneTouchVibratorManager", "start vibrator");
            Class<?> dynamicEffectClass = Class.forName("android.os.DynamicEffect");
            // 动态加载自定义震动
            Method createMethod = dynamicEffectClass.getMethod("create", String.class);
            // create is looked up as a factory taking the pattern string; for a static method,
            // reflection ignores the receiver argument.
            Object hapticsEffect = createMethod.invoke(dynamicEffectClass, HapticsEffect);

            // 创建 HapticPlayer 实例
            Class<?> hapticPlayerClass = Class.forName("android.os.HapticPlayer");
            Constructor<?> constructor = hapticPlayerClass.getConstructor(dynamicEffectClass);
            Object hapticPlayerInstance = constructor.newInstance(hapticsEffect);
            Method startHapticPlayer = hapticPlayerClass.getMethod("start", int.class);
            Method stopMethod = hapticPlayerClass.getMethod("stop");

            // When isAvailable returns false, nothing plays and nothing is logged.
            boolean available = (boolean) hapticPlayerClass.getMethod("isAvailable").invoke(hapticPlayerInstance);
            if (available) {
                int count = 1;
                startHapticPlayer.invoke(hapticPlayerInstance, count);
            }
        } catch (Exception e) {
            // This also catches ClassNotFoundException and NoSuchMethodException on devices that
            // lack these classes or methods.
            OneTouchLog.error("OneTouchVibratorManager", "haptic feedback exception: " + e.getMessage());
        }
    }
}
