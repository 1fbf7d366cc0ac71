/*
 * Brings the activity up over the lock screen and turns the display on when the screen is off or
 * locked. wakeUpScreen checks interactivity and keyguard state and marks the activity to show when
 * locked and to turn the screen on. When the screen is off, it also briefly takes a bright wake
 * lock whose wake-up flag switches the display on. The lock is released again within the same
 * call.
 */
package app.onetouch2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import app.log.OneTouchLog;

/**
 * Screen on management
 *
 */
public class ScreenOnManager {
    private static final String TAG = "HomePageSettingManager";

    private PowerManager.WakeLock wakeLock;

    private Activity activity;

    /**
     * Screen on management method constructor
     *
     * @param activity Activity
     */
    public ScreenOnManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Get the wake-up lock for the screen wake-up operation
     *
     * @param powerManager Power Manager
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock(PowerManager powerManager) {
        synchronized (this) {
            // Releasing any held lock first means this object holds at most one lock at a time.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // With ACQUIRE_CAUSES_WAKEUP the screen turns on at acquire time, even though the
            // caller releases the lock right afterwards.
            wakeLock =
                    powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "HomePageSettingManager");
            wakeLock.acquire(0);
        }
    }

    /**
     * Release the wake lock
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Wake up the screen and show the activity over the lock screen
     */
    public void wakeUpScreen() {
        try {
            KeyguardManager mKeyguardManager =
                    (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn;
            boolean isLock;
            if (mKeyguardManager != null &&
                    powerManager != null) {
                isScreenOn = powerManager.isInteractive();
                isLock = mKeyguardManager.isKeyguardLocked();
                OneTouchLog.info(TAG, "isInteractive=" + isScreenOn + ",isKeyguardLocked=" + isLock);
                // Nothing changes when the screen is already on and unlocked.
                if (!isScreenOn || isLock) {
                    activity.setShowWhenLocked(true);
                    activity.setTurnScreenOn(true);
                    if (!isScreenOn) {
                        acquireWakeLock(powerManager);
                        releaseWakeLock();
                    }
                }
            }
        } catch (Exception e) {
            OneTouchLog.error(TAG, "Failed to acquireScreenOn: " + e.getMessage());
            releaseWakeLock();
        } finally {
            // Runs on both the normal and the exception path, so no lock outlives this call;
            // releaseWakeLock does nothing for a lock that is null or no longer held.
            releaseWakeLock();
        }
    }
}
