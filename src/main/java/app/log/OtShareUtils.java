/*
 * Collects static helpers for one-touch sharing: device and screen queries (fold state,
 * orientation, tablet, night mode, screen size), settings and package lookups, and a call that
 * passes a switch change to a system service. Most helpers return a neutral value such as false,
 * 0, -1 or an empty string when the context is null or a lookup fails. Shared state is limited to
 * a system property read once at class load and a lock around the settings read.
 * changeOneTouchSwitch runs its work on a short-lived executor, which startChangeStateService
 * shuts down itself.
 */
package app.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import app.card.OneTouchCapsuleManager;
import onetouch.share.TalroRelManager;

import com.hihonor.android.cust.HwCfgFilePolicy;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.util.NoExtAPIException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtShareUtils {
    /**
     * Read once when the class loads, so a later change to the property is not seen by this
     * process.
     */
    private static final int oneTouchSwitch = SystemPropertiesEx.getInt("msc.super_device.one_touch", 0);
    /**
     * Guards only the settings read in getElneDorSettingsState.
     */
    private static Object stateLock = new Object();

    public static void makeBarsTransparent(Window window) {
        if (window != null) {
            // 1792 is SYSTEM_UI_FLAG_LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN
            // (256 | 512 | 1024). These let content draw behind both bars, which the next two
            // lines then make fully transparent.
            window.getDecorView().setSystemUiVisibility(1792);
            window.setNavigationBarColor(0);
            window.setStatusBarColor(0);
        }
    }

    /**
     * Unconditionally true.
     */
    public static boolean isSupported() {
        return true;
    }

    public static void changeOneTouchSwitch(final Context context, final int isOn) {
        if (context == null) {
            OneTouchLog.error("OtShareUtils", "changeOneTouchSwitch: context is null.");
            return;
        }
        // Each call creates a new single-thread executor. startChangeStateService shuts it down in
        // its finally block, so the worker thread ends after its one task.
        final ExecutorService mThreadService = Executors.newSingleThreadExecutor();
        mThreadService.execute(() -> startChangeStateService(isOn, context, mThreadService));
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            OneTouchLog.error("OtShareUtils", "checkAppInstalled: param is null.");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request no extra package details because only existence matters.
            // NameNotFoundException leaves packageInfo null, which gives false.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            OneTouchLog.warn("OtShareUtils", "checkAppInstalled: catch NameNotFoundException.");
        }
        if (packageInfo == null) {
            OneTouchLog.warn("OtShareUtils", "checkAppInstalled: " + packageName + " is not installed");
        }
        return packageInfo != null;
    }

    public static boolean isOneTouchActive() {
        // Active when a task is pending or the capsule is showing; the capsule check is skipped
        // when hasTask is already true.
        boolean showing = TalroRelManager.hasTask() || OneTouchCapsuleManager.getInstance().isShowing();
        OneTouchLog.info("OtShareUtils", "checkOneTouchActive " + showing);
        return showing;
    }

    public static int dpToPx(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75, which is cast to 8.
        return (int) ((dpValue * scale) + 0.5f);
    }

    public static int getElneDorSettingsState(Context context) {
        if (context == null) {
            OneTouchLog.error("OtShareUtils", "getElneDorSettingsState, context is null");
            return -1;
        }
        try {
            synchronized (stateLock) {
                // getInt without a default throws SettingNotFoundException when the key is absent.
                // That case maps to -1, the same value returned for a null context.
                return Settings.Global.getInt(context.getContentResolver(), "one_touch_share_setting_state");
            }
        } catch (Settings.SettingNotFoundException e) {
            OneTouchLog.error("OtShareUtils", "can't get mElneDorState");
            return -1;
        }
    }

    public static String getResourcePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            OneTouchLog.warn("OtShareUtils", "getResourcePath name null");
            return "";
        }
        String realPath = "";
        try {
            // The lookup or the canonical-path call may fail with NoClassDefFoundError when the
            // vendor class is absent, or with an I/O error. Each of these returns an empty string,
            // as does a file that does not exist.
            File file = HwCfgFilePolicy.getCfgFile("/settings/" + fileName, 0);
            if (file != null && file.exists()) {
                realPath = file.getCanonicalPath();
            }
        } catch (NoExtAPIException | NoClassDefFoundError | IOException e) {
            OneTouchLog.error("OtShareUtils", "getResourcePath error");
        }
        return realPath;
    }

    public static int getScreenHeight(Context context) {
        if (context == null) {
            OneTouchLog.error("OtShareUtils", "getScreenHeight, context is null");
            return 0;
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        // Masking with UI_MODE_NIGHT_MASK (48) isolates the night bits. Only UI_MODE_NIGHT_YES
        // (32) counts as night; NIGHT_NO, undefined and any other value give false.
        int currentNightMode = context.getResources().getConfiguration().uiMode & 48;
        switch (currentNightMode) {
            case 16:
                return false;
            case 32:
                return true;
            case 48:
                return false;
            default:
                return false;
        }
    }

    public static boolean isFoldExpanded() {
        return HwFoldScreenManagerEx.getDisplayMode() == 1;
    }

    /**
     * Devices that are not vertical inward folders return false before the display mode is read.
     */
    public static boolean isFlipPhoneFolding() {
        if (!HwFoldScreenManagerEx.isVerticalInwardFoldDevice()) {
            return false;
        }
        boolean isFolding = HwFoldScreenManagerEx.getDisplayMode() == 2;
        OneTouchLog.info("OtShareUtils", "isFlipPhoneFolding: " + isFolding);
        return isFolding;
    }

    public static boolean isLandscape(Context context) {
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; a null context gives false.
        return context != null && 2 == context.getResources().getConfiguration().orientation;
    }

    public static boolean isMainUser() {
        try {
            // User id 0 is the primary user. If reading the id throws SecurityException, the
            // method assumes the main user and returns true.
            boolean isMain = UserHandleEx.myUserId() == 0;
            if (!isMain) {
                OneTouchLog.warn("OtShareUtils", "not main user");
            }
            return isMain;
        } catch (SecurityException e) {
            OneTouchLog.error("OtShareUtils", "get current user exception");
            return true;
        }
    }

    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        Resources res = context.getResources();
        int screenLayout = res.getConfiguration().screenLayout;
        // The low four bits hold the screen size class, and 3 is SCREENLAYOUT_SIZE_LARGE, so large
        // and xlarge screens pass.
        int screenWidth = screenLayout & 15;
        return screenWidth >= 3;
    }

    static boolean isNotTablet() {
        // Read without a default, unlike isTablet. Any value other than "tablet", a missing one
        // included, counts as not a tablet.
        String deviceType = SystemPropertiesEx.get("ro.build.characteristics");
        return !"tablet".equals(deviceType);
    }

    public static boolean isNonTabletLandscape(Context context) {
        return context != null && isNotTablet() && isLandscape(context);
    }

    public static boolean isScreenInteractive(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        return powerManager != null ? powerManager.isInteractive() : false;
    }

    public static boolean isSupportNfc(Context context) {
        if (context == null) {
            OneTouchLog.error("OtShareUtils", "get isSupportNfc failed, context is null.");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null && packageManager.hasSystemFeature("android.hardware.nfc")) {
            OneTouchLog.debug("OtShareUtils", "support Nfc");
            return true;
        }
        return false;
    }

    public static boolean isOneTouchAllowed() {
        // Requires the switch property to be 1 or 2 and the caller to be the main user. Any other
        // property value, including the default 0, disallows one-touch.
        return (oneTouchSwitch == 1 || oneTouchSwitch == 2) && isMainUser();
    }

    public static boolean isTablet() {
        String deviceType = SystemPropertiesEx.get("ro.build.characteristics", "");
        return "tablet".equals(deviceType);
    }

    private static void startChangeStateService(final int isOn, final Context context, final ExecutorService mThreadService) {
        try {
            OneTouchLog.info("OtShareUtils", "startChangeState " + isOn);
            Intent intent = new Intent();
            // The explicit component and action address the system service, and the int extra
            // carries the requested switch state.
            intent.setComponent(new ComponentName("com.hihonor.systemserver", "com.hihonor.systemserver.talrorel.TalroRelService"));
            intent.setAction("com.hihonor.talrorel.action.START_ONE_TOUCH_SERVICE");
            intent.putExtra("key_switch_change", isOn);
            context.startService(intent);
        } catch (SecurityException e) {
            OneTouchLog.error("OtShareUtils", "startChangeSwitch: catch SecurityException.");
        } finally {
            // Runs whether startService succeeds or throws, so the executor's thread ends once
            // this task returns.
            mThreadService.shutdown();
        }
    }
}
