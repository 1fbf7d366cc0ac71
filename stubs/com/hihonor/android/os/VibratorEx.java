package com.hihonor.android.os;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import host.Host;

/**
 * Stand-in for the vendor's haptic-effect vibrator. Effects are named ("haptic.common.fail"...);
 * one is supported where the device has a vibrator and the property "ro.config.hw_vibrator_types"
 * (names separated by commas) lists it. setHwVibrator() plays it on the device's vibrator.
 */
public class VibratorEx {
    public boolean isSupportHwVibrator(String type) {
        if (type == null || !vibrator().hasVibrator()) {
            return false;
        }
        for (String supported : SystemPropertiesEx.get("ro.config.hw_vibrator_types").split(",")) {
            if (type.equals(supported.trim())) {
                return true;
            }
        }
        return false;
    }

    public void setHwVibrator(String type) {
        if (isSupportHwVibrator(type)) {
            vibrator().vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        }
    }

    private static Vibrator vibrator() {
        return (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
