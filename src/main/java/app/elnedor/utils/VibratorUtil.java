/*
 * Plays named haptic effects through VibratorEx when the device supports them and, if asked, the
 * system haptic setting is on. The three public vibrate methods each pass a fixed effect name to
 * vibrateWithType, with the system check turned on. isHwVibrateSupported queries the device once
 * per effect name and stores the answer in SupportCache. The setting itself is read again on every
 * call.
 */
package app.elnedor.utils;

import android.content.Context;
import android.provider.Settings;

import com.hihonor.android.os.VibratorEx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a utils can get device is vibration.
 *
 */
public final class VibratorUtil {
    private static final String TAG = "VibratorUtil";

    private volatile static VibratorEx vibrator = new VibratorEx();

    /**
     * Returns true only when the effect was passed to setHwVibrator; false means the setting or
     * the device support check ruled it out.
     */
    private static boolean vibrateWithType(Context context, String type, boolean checkSystem) {
        boolean result = false;
        if (isHwVibrateSupported(context, type, checkSystem)) {
            vibrator.setHwVibrator(type);
            result = true;
            ElneDorLog.logInfo(TAG, " Invoke vibrate ex, type: " + type);
        }
        return result;
    }

    public static boolean isSystemVibrateEnabled(Context context) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, " isSystemVibrateEnabled: context is null.");
            return false;
        }

        boolean result = false;
        // A missing setting defaults to 1, so it counts as enabled.
        int isEnable = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);

        if (isEnable != 0) {
            result = true;
        }
        return result;
    }

    public static boolean isHwVibrateSupported(Context context, String type, boolean respectSystemSetting) {
        // With respectSystemSetting false the user setting is skipped; with it true, a null
        // context gives false.
        if (respectSystemSetting && !isSystemVibrateEnabled(context)) {
            return false;
        }
        // A cached answer is returned without querying the device. A null type throws
        // NullPointerException, because ConcurrentHashMap rejects null keys.
        if (SupportCache.cache.get(type) != null) {
            return Boolean.TRUE.equals(SupportCache.cache.get(type));
        }
        boolean support = vibrator.isSupportHwVibrator(type);
        SupportCache.cache.put(type, support);
        return support;
    }

    public static boolean vibrateFail(Context context) {
        return vibrateWithType(context, "haptic.common.fail", true);
    }

    public static boolean vibrateSuccessLight(Context context) {
        return vibrateWithType(context, "haptic.common.success_light", true);
    }

    public static boolean vibrateSuccessMedium(Context context) {
        return vibrateWithType(context, "haptic.common.success_medium", true);
    }

    public static class SupportCache {
        /**
         * Entries are never removed, so each type's support answer stays fixed for the life of the
         * process.
         */
        private static final Map<String, Boolean> cache = new ConcurrentHashMap<>(8);
    }
}
