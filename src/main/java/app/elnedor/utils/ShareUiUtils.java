/*
 * Gathers static helpers for the sharing UI: device and screen checks, saved guide state, toast
 * display, window and view tweaks, device display names, opening the file manager, and
 * broadcasting received files to apps that opt in. Every guide flag and the guide time live in one
 * private SharedPreferences file; the mark and save methods write it and the should and get
 * methods read it. System-property flags are read once when the class loads, so later property
 * changes are not seen. Privacy text passes from getPrivacyDescription to buildPrivacyDescription,
 * which fills placeholders and records their offsets, and then to buildPrivacySpannable, which
 * styles those offsets. Received files go through getBroadcastTargets, which filters by extension
 * and package metadata, before sendShareBroadcast sends to each target.
 */
package app.elnedor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.hihonor.android.app.GtaPkgNameConstant;
import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.ui.RestoreAppDialogActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * Holds only static members and shared static state (one Toast, one main-thread Handler, the
 * provider whitelist and the extension map), so every caller in the process sees the same
 * instances.
 */
public class ShareUiUtils {

    private static final String TAG = "ShareUiUtils";

    /**
     * Default for the display-id property lookup in getPcDisplay; that method treats -1 as "no
     * cast display".
     */
    private static final int INVALID_PX = -1;
    /**
     * Added before truncating to int so that conversions round to the nearest whole number: 2.4 +
     * 0.5 truncates to 2, and 2.6 + 0.5 truncates to 3.
     */
    private static final float DEFAULT_DPI = 0.5f;
    /**
     * Marks where the extension starts in getBroadcastTargets; the last occurrence in the path is
     * used.
     */
    private static final String CONFIG_SEPARATOR = ".";

    /**
     * Name of the private preferences file that holds every guide flag and the guide time; readers
     * and writers must use the same name, or they would see separate stores.
     */
    private static final String SHARED_PREFERENCES_KEY = "instantshare_pref";

    /**
     * 隐私说明文案中的占位符
     */
    private static final String PRIVACY_PERMISSION_NETWORK = "%1$s";
    /**
     * Like the placeholder above, each of these is matched as literal text by indexOf and
     * String.replace rather than passed to a format call; numbers 1 to 6 get bold styling, and the
     * rest are substituted plainly.
     */
    private static final String PRIVACY_PERMISSION_BLUETOOTH = "%2$s";
    private static final String PRIVACY_PERMISSION_BLUETOOTH_INTERACTION = "%3$s";
    private static final String PRIVACY_PERMISSION_WLAN = "%4$s";
    private static final String PRIVACY_PERMISSION_NOTIFICATION = "%5$s";
    private static final String PRIVACY_PERMISSION_STORAGE = "%6$s";
    private static final String PRIVACY_PERMISSION_ALL = "%7$s";
    private static final String PRIVACY_PERMISSION_SCREENCAST = "%8$s";
    private static final String PRIVACY_PERMISSION_VERSION = "%9$s";
    /**
     * "%10$s" does not contain "%1$s", because a 0 follows the "%1", so replacing "%1$s" first
     * leaves "%10$s" intact for its own replacement.
     */
    private static final String PRIVACY_PERMISSION_MESSAGE = "%10$s";
    /**
     * Scene value that selects the settings message instead of the dialog message in
     * buildPrivacyDescription; any other scene, including null, gets the dialog message.
     */
    private static final String SETTING = "Settings";

    /**
     * One Toast shared by all calls: showToast creates it on first use with that call's context,
     * and afterwards only changes its text and shows it again.
     */
    private static Toast toast;

    /**
     * Handler bound to the main looper; showToastOnAnyThread creates it lazily under the class
     * lock and reuses it for every later post.
     */
    private static Handler mainHandler;

    /**
     * prepareJumpToHidisk compares each entry of the scan-install list exactly against these
     * paths; a match opens the restore dialog instead of the direct jump.
     */
    public static final List<String> HIDISK_APP_PATHS = new ArrayList<>(Arrays.asList(
        "/system/app/FileManagerClient",
        "/system/app/HwFileManager",
        "/product_h/region_comm/china/app/HwFileManager"
    ));

    /**
     * This action and the extra key below are used by jumpToHidisk for any file manager package
     * other than the one it special-cases.
     */
    private static final String JUMP_ACTION = GtaPkgNameConstant.GTA_PACKAGE_NAME_DISK
        + ".notify.jump";

    /**
     * Fallback package that getFileManagerPackage returns when no provider answers the
     * "hfilemanager" authority.
     */
    private static final String OLD_FILE_MANAGER_PACKAGE = "com." + GtaPkgNameConstant
        .GTA_PRODUCT_VENDOR_LOWER + ".filemanager";

    private static final String JUMP_PARAM_KEY = GtaPkgNameConstant.GTA_PACKAGE_NAME_DISK
        + ".notify.param";

    private static final String RO_BUILD_CHARACTERISTICS = "ro.build.characteristics";

    /**
     * isTabletDevice tests whether the build characteristics property contains this text as a
     * substring, so a comma list that includes it also counts.
     */
    private static final String TABLET_CHARACTERISTICS = "tablet";

    /**
     * sharedPreferences自定义变量，存储一碰传引导页展示状态
     */
    private static final String SHOULD_SHOW_ONE_TOUCH_HNPHONE_USE_GUIDE = "should_show_one_touch_hn_phone_use_guide";
    /**
     * All three guide flags default to true when absent, so each guide shows until its mark method
     * stores false.
     */
    private static final String SHOULD_SHOW_ONE_TOUCH_IOS_USE_GUIDE = "should_show_one_touch_ios_use_guide";
    private static final String SHOULD_SHOW_ONE_TOUCH_MAC_USE_GUIDE = "should_show_one_touch_mac_use_guide";

    /**
     * sharedPreferences自定义变量，存储读取引导页展示时间
     */
    private static final String SHOW_GUIDE_TIME = "show_guide_time";

    /**
     * These flags are evaluated once during class initialisation; a property that changes later is
     * not picked up while the process lives.
     */
    private static final boolean IS_FACTORY_MODE = "factory".equals(SystemPropertiesEx.get(
            "ro.runmode", "normal"));

    private static final boolean IS_MMI_TESTING = "true".equals(SystemPropertiesEx.get(
            "runtime.mmitest.isrunning", "false"));

    /**
     * isDesktopModeActive and isPadPcModeActive combine these two flags with the factory and MMI
     * flags above.
     */
    private static final boolean IS_DESKTOP_MODE = SystemPropertiesEx.getBoolean(
            "msc.config.desktop_mode", false);

    private static final boolean IS_PAD_PC_MODE = SystemPropertiesEx.getBoolean(
            "msc.config.pad_pc_mode", false);

    /** 曲面屏侧边显示配置 */
    private static final String CURVED_SIDE_DISPLAY = SystemPropertiesEx.get(
            "msc.config.curved_side_disp", "");

    private static boolean sEnabled = false;

    /**
     * pickRandomActivityId returns one of these five values, each with equal chance.
     */
    private static int[] ACTIVITY_IDS = new int[] {
        33882492, 33882497, 33882499, 33882490, 33882491
    };

    /**
     * providerAuthority 白名单列表
     */
    private static Set<String> PROVIDER_WHITELIST = new HashSet<>();

    /**
     * 分享文件包类型/接受分享文件广播接收地址以及包名映射表，hash表
     */
    private static HashMap<String, List<String>> APP_BROADCAST_MAP;

    static {
        // The whitelist is filled once, here; isGalleryProviderUri matches authorities against it
        // exactly and case-sensitively.
        PROVIDER_WHITELIST.add("com.hihonor.gallery.provider");
        // 初始化hash表
        APP_BROADCAST_MAP = new HashMap<>();
        // Must run after the map is assigned on the line above, because initAppBroadcastMap writes
        // into APP_BROADCAST_MAP and would otherwise throw a NullPointerException.
        initAppBroadcastMap();
    }

    /**
     * <笔记推分享> 判断当前悬浮窗是否运行
     *
     * @return 判断结果
     */
    public static boolean isFloatingServiceRunning(Context applicationContext) {
        if (applicationContext == null) {
            ElneDorLog.logWarn(TAG, "context is null");
            return false;
        }

        final Object activityManagerService = applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // instanceof also rejects a null service, so a missing ActivityManager yields false
        // instead of an exception.
        if (!(activityManagerService instanceof ActivityManager)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) activityManagerService;
        List<ActivityManager.RunningServiceInfo> serviceInfos = null;
        try {
            // Integer.MAX_VALUE asks for every running service; a SecurityException leaves
            // serviceInfos null, and the check below turns that into false.
            serviceInfos = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
        } catch (SecurityException securityException) {
            ElneDorLog.logError(TAG,
                    "isFloatingServiceRunning happened security exception");
        }
        if (serviceInfos == null) {
            ElneDorLog.logError(TAG, "get running service null");
            return false;
        }
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
            if (serviceInfo == null) {
                continue;
            }

            // Compares the component class name exactly; the first match returns true, and an
            // empty list falls through to false.
            if ("com.hihonor.android.elnedor.service.FloatingService"
                    .equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否处于投屏模式
     *
     * @return boolean 通过判断pc模式返回处于投屏模式或者不处于投屏模式
     */
    public static boolean isPcCastModeActive() {
        // True only when the desktop-mode and pad-PC properties were set at class load, the device
        // is not in factory or MMI test mode, and HwPCUtilsEx reports cast mode; because of
        // short-circuiting, HwPCUtilsEx is not called when the property checks fail.
        return isPadPcModeActive() && HwPCUtilsEx.isPcCastMode();
    }

    /**
     * 判断屏幕是否锁屏
     *
     * @return 锁屏状态
     */
    private static boolean isKeyguardLocked() {
        // Uses the application context, so no Activity is needed; prepareJumpToHidisk calls it to
        // decide whether to wait before opening the restore dialog. A missing KeyguardManager
        // counts as unlocked.
        KeyguardManager keyguardManager =
                ElneDorApplication.getContext().getSystemService
                        (KeyguardManager.class);
        if (keyguardManager == null) {
            return false;
        }
        return keyguardManager.isKeyguardLocked();
    }

    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources()
            .getConfiguration();
        // Compares the masked size class with 3, the value of
        // Configuration.SCREENLAYOUT_SIZE_LARGE used by isTablet, so both large and xlarge layouts
        // return true.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= 3;
    }

    /**
     * 判断大屏设备
     *
     * @return boolean 正常手机不是大屏，返回false，pad返回true
     */
    public static boolean isTabletDevice() {
        // Unlike the static flags, this reads the property on every call; the "default" fallback
        // never contains "tablet", so an unset property means not a tablet.
        String curBuildCharacteristics = SystemPropertiesEx.get(
            RO_BUILD_CHARACTERISTICS, "default");
        return curBuildCharacteristics.contains(TABLET_CHARACTERISTICS);
    }

    /**
     * 获取是否需要展示手机一碰传使用引导状态
     *
     * @param context 上下文对象
     * @return true / false 是否需要展示手机一碰传使用引导
     */
    public static boolean shouldShowHnPhoneGuide(Context context) {
        if (context == null) {
            return false;
        }

        // Returns true when the key was never written, so a fresh install shows the guide until
        // markHnPhoneGuideShown stores false.
        SharedPreferences sharedPre = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPre.getBoolean(
                ShareUiUtils.SHOULD_SHOW_ONE_TOUCH_HNPHONE_USE_GUIDE, true);
    }

    public static boolean shouldShowIosGuide(Context context) {
        if (context == null) {
            return false;
        }

        // Same default-true rule as the other guide flags; markIosGuideShown turns it off.
        SharedPreferences sharedPre = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPre.getBoolean(
                ShareUiUtils.SHOULD_SHOW_ONE_TOUCH_IOS_USE_GUIDE, true);
    }

    /**
     * 获取是否需要展示Mac一碰传使用引导状态
     *
     * @param context 上下文对象
     * @return true / false 是否需要展示Mac一碰传使用引导
     */
    public static boolean shouldShowMacGuide(Context context) {
        if (context == null) {
            return false;
        }

        // Same default-true rule; markMacGuideShown turns it off.
        SharedPreferences sharedPre = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return sharedPre.getBoolean(
                ShareUiUtils.SHOULD_SHOW_ONE_TOUCH_MAC_USE_GUIDE, true);
    }

    /**
     * 判断大屏设备
     *
     * @param context 上下文对象
     * @return boolean 正常手机不是大屏，返回false，pad返回true
     */
    public static boolean isTablet(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "isTablet, context is null");
            return false;
        }
        // Same size-class test as isLargeScreen, written with the named constant; a null context
        // is logged and returns false.
        Configuration cfg = context.getResources().getConfiguration();
        return (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 检查URI authority 是否在白名单列表中
     *
     * @param uris 要检查的URI字符串
     * @return 检查结果状态
     */
    public static boolean isGalleryProviderUri(String uris) {
        // Null or empty input returns false before any parsing.
        if (TextUtils.isEmpty(uris)) {
            return false;
        }

        Uri uri = Uri.parse(uris);
        if (uri == null) {
            return false;
        }

        return PROVIDER_WHITELIST.contains(uri.getAuthority());
    }

    /**
     * 判断视图当前是否可见
     *
     * @param view 视图
     * @return boolean 视图是否可见
     */
    public static boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }
        int visibility = view.getVisibility();
        ElneDorLog.detailLog(TAG, "view's visibility: " + visibility);
        // INVISIBLE and GONE both return false; only the view's own flag is read, not the
        // visibility of its parents.
        return visibility == View.VISIBLE;
    }

    /**
     * 跳转到文件管理应用
     */
    public static void jumpToHidisk() {
        Intent intent = new Intent();
        // getFileManagerPackage returns either the package that owns the file-manager provider or
        // the fallback package; the branch below picks the action and extra names that package
        // expects.
        String packageName = getFileManagerPackage();
        // The first branch uses fixed action and extra names for that one package, and the other
        // builds them from the vendor constants; both pass the same extra value and need
        // FLAG_ACTIVITY_NEW_TASK because the application context, not an Activity, starts them.
        if ("com.hihonor.filemanager".equals(packageName)) {
            intent.setAction("com.hihonor.honorcloud.notify.jump");
            intent.setPackage("com.hihonor.filemanager");
            intent.putExtra("com.hihonor.honorcloud.notify.param", 1000);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setAction(JUMP_ACTION);
            intent.setPackage(packageName);
            intent.putExtra(JUMP_PARAM_KEY, 1000);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            // A missing target is only logged, and the caller gets no signal that the jump failed.
            ElneDorApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ElneDorLog.logError(TAG, "jumpToHidisk failed");
        }
    }

    /**
     * Displays text based on {@link Toast} in MainLooper
     *
     * @param context Application's context
     * @param text Text To be displayed
     */

    private static void showToastInMain(Context context, String text) {
        // Runs on whatever thread calls it; within this class it is called only from the
        // main-looper post in showToastOnAnyThread.
        showToast(context, text);
    }

    /**
     * 给定一个类型为Object的参数，转化为long类型，否则返回值默认为-1
     *
     * @param num 要转换为long类型的参数
     * @return 转化结果
     */
    public static long toLongOrDefault(Object num) {
        // Only a boxed Long converts: an Integer 5 returns -1, not 5, because no numeric widening
        // is tried; null also gives -1.
        if (num instanceof Long) {
            return (Long) num;
        }
        return -1;
    }

    /**
     * 给定一个类型为Object的参数，若为String类型则转化为String，否则返回值默认为null
     *
     * @param str 要转化的字符串
     * @return 转换结果
     */
    public static String toStringOrNull(Object str) {
        // Any other type, such as a StringBuilder, and null both return null; nothing is converted
        // with toString.
        if (str instanceof String) {
            return (String) str;
        }
        return null;
    }

    public static void prepareJumpToHidisk() {
        List<String> systemApp;
        boolean isNeedRestore = false;
        // The scan-install list holds install paths; a null list skips the loop and goes straight
        // to the direct jump below.
        systemApp = PackageManagerEx.getScanInstallList();
        if (systemApp != null) {
            ElneDorLog.detailLog(TAG, "prepareJumpToHidisk systemApp list size" + systemApp.size());
            for (String app : systemApp) {
                if (!TextUtils.isEmpty(app) && HIDISK_APP_PATHS.contains(app)) {
                    ElneDorLog.detailLog(TAG, "prepareJumpToHidisk contains app path");
                    // When the screen is locked, the calling thread sleeps for 500 ms before the
                    // dialog starts, so this blocks whichever thread called prepareJumpToHidisk.
                    if (isKeyguardLocked()) {
                        try {
                            ElneDorLog.detailLog(TAG, "prepareJumpToHidisk need delay time for dialog");
                            Thread.sleep(500);
                        } catch (InterruptedException ee) {
                            ElneDorLog.logError(TAG, "[sleep error]");
                        }
                    }
                    // Each matching path starts its own dialog carrying that path, so two matches
                    // start two dialogs; NEW_TASK is needed because the application context starts
                    // them.
                    Intent intent = new Intent(ElneDorApplication.getContext(),
                        RestoreAppDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("app_path", app);
                    ElneDorApplication.getContext().startActivity(intent);
                    isNeedRestore = true;
                }
            }
        }
        ElneDorLog.logInfo(TAG, " prepareJumpToHidisk isNeedRestore: " + isNeedRestore);
        // The file manager is opened directly only when no listed path matched.
        if (!isNeedRestore) {
            jumpToHidisk();
        }
    }

    /**
     * Release the resource of the view
     *
     * @param imageView The view to release
     */
    public static void releaseImageView(HwImageView imageView) {
        if (imageView == null) {
            return;
        }

        Bitmap bitmap;
        ElneDorLog.detailLog(TAG, "remove imageView");
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // Release ImageView's resource
        imageView.setImageDrawable(null);

        if (drawable == null) {
            return;
        }

        // The view's drawable was cleared above before this point, so the view cannot draw the
        // bitmap after it is recycled; the isRecycled check makes a repeat release of the same
        // bitmap do nothing.
        bitmap = drawable.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            ElneDorLog.detailLog(TAG, "remove imageView bitmap");
            bitmap.recycle();
        }
    }

    /**
     * 显示toast works only in mainLooper
     *
     * @param context 上下文
     * @param text 显示内容
     */
    private static void showToast(Context context, String text) {
        // The first call fixes the Toast's context; later calls reuse the same Toast, replace its
        // text and show it again. Callers must be on the main thread.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * 向指定包名的应用发送接收分享文件的广播
     *
     * @param context 上下文
     * @param filePath 共享文件路径
     * @param packageNameList 指定接收广播的包名
     */
    public static void sendShareBroadcast(
        Context context, String filePath, List<String> packageNameList) {
        ElneDorLog.detailLog(TAG, "sendBroadcastToApp");
        if (context == null) {
            ElneDorLog.logWarn(TAG, "context is null");
            return;
        }
        if (filePath == null) {
            ElneDorLog.logWarn(TAG, "filePath is null");
            return;
        }

        if (packageNameList == null) {
            ElneDorLog.logWarn(TAG, "packageNameList is null");
            return;
        }

        // Sends one explicit broadcast per package, guarded by the receive permission, so only
        // receivers that hold it get the file path.
        for (String packageName : packageNameList) {
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.hihonor.instantshare.receive_share_action");
            sendIntent.setPackage(packageName);
            sendIntent.putExtra("receive_file_path", filePath);
            // The notepad target also gets a content URI string and a read and write grant on it;
            // when no URI can be built, the extra is an empty string and nothing is granted.
            if ("com.hihonor.notepad".equals(packageName)) {
                Uri fileUri = OneStepShareUtils.getUriForFile(filePath);
                String uriString = fileUri != null ? fileUri.toString() : "";
                sendIntent.putExtra("receive_file_uri", uriString);
                if (fileUri != null) {
                    context.grantUriPermission("com.hihonor.notepad", fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                ElneDorLog.detailLog(TAG, "sendBroadcastToApp notepad");
            }
            context.sendBroadcast(sendIntent, "com.hihonor.instantshare.receive_permission");
        }
    }

    public static void setSideDisplayMode(Window window) {
        // 设置显示在曲面上
        if (window == null) {
            ElneDorLog.detailLog(TAG, "setDisplaySideMode, window is null");
            return;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        WindowManagerEx.LayoutParamsEx layoutParamsEx =
            new WindowManagerEx.LayoutParamsEx(layoutParams);
        layoutParamsEx.setDisplaySideMode(1);
    }

    public static void setScreenSecurityFlag(Window window, boolean flag) {
        if (window == null) {
            ElneDorLog.logError(TAG, "setScreenSecurityFlag, window is null");
            return;
        }

        // true adds FLAG_SECURE, which keeps the window's content out of screenshots and off
        // non-secure displays; false clears it. Passing the flag as both value and mask changes
        // only that bit.
        if (flag) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 保存引导页显示时间
     *
     * @param context 上下文
     */
    public static void saveGuideTime(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores wall-clock milliseconds, which getGuideTime reads back; apply() writes to disk in
        // the background, but the in-memory value is updated at once, so a read right after sees
        // it.
        editor.putLong(SHOW_GUIDE_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * 标记手机一碰传已经显示过使用引导
     *
     * @param context 上下文对象
     */
    public static void markHnPhoneGuideShown(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // After this write, shouldShowHnPhoneGuide returns false; nothing in this class sets the
        // flag back to true.
        editor.putBoolean(SHOULD_SHOW_ONE_TOUCH_HNPHONE_USE_GUIDE, false);
        editor.apply();
    }

    public static void markIosGuideShown(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Turns off the iOS guide in the same way; nothing here turns it back on.
        editor.putBoolean(SHOULD_SHOW_ONE_TOUCH_IOS_USE_GUIDE, false);
        editor.apply();
    }

    /**
     * 标记Mac一碰传已经显示过使用引导
     *
     * @param context 上下文对象
     */
    public static void markMacGuideShown(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Turns off the Mac guide in the same way; nothing here turns it back on.
        editor.putBoolean(SHOULD_SHOW_ONE_TOUCH_MAC_USE_GUIDE, false);
        editor.apply();
    }

    public static void setViewSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        // A negative value leaves that side unchanged, so passing -1 for one side resizes only the
        // other; for the same reason MATCH_PARENT (-1) and WRAP_CONTENT (-2) cannot be set here.
        // The new sizes apply on the view's next layout pass.
        if (width >= 0) {
            view.getLayoutParams().width = width;
        }
        if (height >= 0) {
            view.getLayoutParams().height = height;
        }
    }

    public static void setViewVisibility(View view, int status) {
        if (view == null) {
            return;
        }

        // status is passed through unchecked and is expected to be View.VISIBLE, INVISIBLE or
        // GONE.
        view.setVisibility(status);
    }

    public static void setTransparentBars(Window window) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        // These layout flags let the content extend under the status and navigation bars; the
        // transparent colours set below then let that content show through the bars.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Displays text based on {@link Toast} on any Thread with {@link Looper}
     * captured from {@link Looper#getMainLooper()}.
     *
     * @param context Application's context
     * @param text Text to be displayed
     * @see #showToastInMain(Context, String)
     */
    public static synchronized void showToastOnAnyThread(Context context, String text) {
        // On the main thread the toast is shown right away; other threads post to the main looper
        // instead. synchronized makes sure only one Handler is ever created.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // already on the UI thread
            showToast(context, text);
            return;
        }

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // The lambda captures context and text; the toast appears later on the main thread, after
        // this method has returned.
        mainHandler.post(() -> showToastInMain(context, text));
    }

    private static SpannableStringBuilder buildPrivacySpannable(Context context, String message,
            Map<String, Integer> start, Map<String, Integer> length) {
        // A normal-style span first covers the whole text; strong spans for the recorded
        // placeholders are then laid over their ranges.
        SpannableStringBuilder style = new SpannableStringBuilder(message);
        TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(
                context, R.style.PERMISSION_NORMAL);
        style.setSpan(appearanceSpan, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // For each placeholder, the start and length come from buildPrivacyDescription and are
        // stored in pairs, so a present start implies a present length; for example, start 12 with
        // length 4 styles characters 12 to 15.
        Integer startOfNetwork = start.get(PRIVACY_PERMISSION_NETWORK);
        Integer lengthOfNetwork = length.get(PRIVACY_PERMISSION_NETWORK);
        if (startOfNetwork != null && startOfNetwork >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(
                    context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfNetwork, startOfNetwork + lengthOfNetwork,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Integer startOfBluetooth = start.get(PRIVACY_PERMISSION_BLUETOOTH);
        Integer lengthOfBluetooth = length.get(PRIVACY_PERMISSION_BLUETOOTH);
        if (startOfBluetooth != null && startOfBluetooth >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(
                    context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfBluetooth, startOfBluetooth + lengthOfBluetooth,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        Integer startOfBTInteraction = start.get(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION);
        Integer lengthOfBTInteraction = length.get(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION);
        if (startOfBTInteraction != null && startOfBTInteraction >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(
                    context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfBTInteraction, startOfBTInteraction + lengthOfBTInteraction,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Integer startOfWlan = start.get(PRIVACY_PERMISSION_WLAN);
        Integer lengthOfWlan = length.get(PRIVACY_PERMISSION_WLAN);
        if (startOfWlan != null && startOfWlan >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(
                    context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfWlan, startOfWlan + lengthOfWlan,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Integer startOfNotification = start.get(PRIVACY_PERMISSION_NOTIFICATION);
        Integer lengthOfNotification = length.get(PRIVACY_PERMISSION_NOTIFICATION);
        if (startOfNotification != null && startOfNotification >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfNotification, startOfNotification + lengthOfNotification,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Integer startOfStorage = start.get(PRIVACY_PERMISSION_STORAGE);
        Integer lengthOfStorage = length.get(PRIVACY_PERMISSION_STORAGE);
        if (startOfStorage != null && startOfStorage >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfStorage, startOfStorage + lengthOfStorage,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        Integer startOfAllpermission = start.get(PRIVACY_PERMISSION_ALL);
        Integer lengthOfAllpermission = length.get(PRIVACY_PERMISSION_ALL);
        if (startOfAllpermission != null && startOfAllpermission >= 0) {
            TextAppearanceSpan boldSpan = new TextAppearanceSpan(context, R.style.PERMISSION_STRONG);
            style.setSpan(boldSpan, startOfAllpermission, startOfAllpermission + lengthOfAllpermission,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return style;
    }

    /**
     * dp转换px
     *
     * @param context 上下文
     * @param dp dp
     * @return px 结果
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            ElneDorLog.logError(TAG, "dp2Px, context is null");
            return 0;
        }
        // Example: 16 dp at density 2.75 gives 44.0 + 0.5, which truncates to 44; 15 dp at density
        // 1.5 gives 22.5 + 0.5 = 23. A null context yields 0.
        return (int) (dp * context.getResources().getDisplayMetrics().density + DEFAULT_DPI);
    }

    public static String getAvatarPath(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError(TAG, "getAvatarPath fail, device is null");
            return null;
        }

        // An empty ID name returns null even when an account id exists; otherwise the account id
        // is preferred and the ID name is the fallback, so account id "u42" gives "u42.jpg".
        String hwIdName = nearbyDevice.getHonorIdName();
        if (TextUtils.isEmpty(hwIdName)) {
            ElneDorLog.detailLog(TAG, "HwIdName not exist");
            return null;
        }

        String filename = nearbyDevice.getAccountId();
        if (filename == null) {
            filename = nearbyDevice.getHonorIdName();
        }
        return filename + ".jpg";
    }

    public static Icon drawableToIcon(Context context, int picRes) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getBitmapIcon, context is null");
            return null;
        }
        // Draws the drawable at its intrinsic size; opaque drawables use RGB_565, which has no
        // alpha and half the memory, and the rest use ARGB_8888 so that transparency is kept.
        Drawable drawable = context.getResources().getDrawable(picRes);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE
                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return Icon.createWithBitmap(bitmap);
    }

    public static String getDeviceDisplayName(Context context, NearByDeviceEx nearByDevice) {
        if (nearByDevice == null) {
            return "";
        }

        String btName = nearByDevice.getDeviceName();
        String hwIdName = nearByDevice.getHonorIdName();

        // Both names are trimmed before the emptiness checks, so names made only of whitespace
        // count as empty.
        if (btName != null) {
            btName = btName.trim();
        }
        if (hwIdName != null) {
            hwIdName = hwIdName.trim();
        }

        // When both names are present and resources are available, the result is the
        // divice_name_connect string filled with the ID name and then the device name; otherwise
        // the ID name alone wins, then the device name, then "".
        if (context != null && context.getResources() != null && !TextUtils.isEmpty(hwIdName) && !TextUtils.isEmpty(btName)) {
            hwIdName = context.getResources().getString(
                    R.string.divice_name_connect, hwIdName, btName);
        }
        ElneDorLog.detailLog(TAG, "btName", btName, "hwIdName", hwIdName);

        if (!TextUtils.isEmpty(hwIdName)) {
            return hwIdName;
        }
        if (!TextUtils.isEmpty(btName)) {
            return btName;
        }
        return "";
    }

    /**
     * Applies the same rules as getDeviceDisplayName to two raw strings, without logging; for
     * example, ("  Pad ", null) returns "Pad".
     */
    public static String getDisplayName(Context context, String mBtDeviceName, String mHwIdName) {
        String btName = mBtDeviceName;
        String hwIdName = mHwIdName;

        if (btName != null) {
            btName = btName.trim();
        }
        if (hwIdName != null) {
            hwIdName = hwIdName.trim();
        }

        if (context != null && context.getResources() != null && !TextUtils.isEmpty(hwIdName) && !TextUtils.isEmpty(btName)) {
            hwIdName = context.getResources().getString(
                    R.string.divice_name_connect, hwIdName, btName);
        }
        if (!TextUtils.isEmpty(hwIdName)) {
            return hwIdName;
        }
        if (!TextUtils.isEmpty(btName)) {
            return btName;
        }
        return "";
    }

    public static int isNearbyDeviceEligible(NearByDeviceEx mDevice) {
        // Turns the print-device check into 1 for a print device and 0 otherwise.
        return HwPrintUtils.isPrintDevice(mDevice) ? 1 : 0;
    }

    public static int getDisplayDensity(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getDisplayDensity, context is null");
            return 0;
        }
        // Rounds the density to the nearest whole number: 2.75 + 0.5 truncates to 3 and 1.5 + 0.5
        // to 2; a null context gives 0.
        return (int) (context.getResources().getDisplayMetrics().density + DEFAULT_DPI);
    }

    public static String getFileManagerPackage() {
        // Finds the package that owns the "hfilemanager" content-provider authority; flags 0
        // request no extra details.
        ProviderInfo info = ElneDorApplication.getContext().getPackageManager()
            .resolveContentProvider("hfilemanager", 0);
        if (info != null) {
            return info.packageName;
        }

        // old file manager
        ElneDorLog.detailLog(TAG, "get old file manager pkg name");
        return OLD_FILE_MANAGER_PACKAGE;
    }

    public static Display getPcDisplay(Context context) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "getPcDisplay context == null");
            return null;
        }
        final Object displayService = context.getSystemService(Context.DISPLAY_SERVICE);
        DisplayManager displayManager = displayService instanceof DisplayManager
                ? (DisplayManager) displayService : null;

        // With the property unset, the id is INVALID_PX (-1); both -1 and 0 (the default display's
        // id) return null, and any other id goes to DisplayManager.getDisplay, which returns null
        // when no such display exists.
        int virtualDisplayId = -1;
        String displayId = "mscw.pc.casting.displayid";
        virtualDisplayId = SystemPropertiesEx.getInt(displayId, INVALID_PX);
        if (displayManager == null) {
            return null;
        }
        return virtualDisplayId == -1 || virtualDisplayId == 0
                ? null : displayManager.getDisplay(virtualDisplayId);
    }

    public static SpannableStringBuilder getPrivacyDescription(Context context, String scene) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getPrivacyDesc context is null");
            return null;
        }

        // A null context returns null, so callers must handle a null result.
        return buildPrivacyDescription(context, scene);
    }

    public static int pickRandomActivityId() {
        Random random = new Random();
        // nextInt(5) yields 0 to 4, so each entry has equal chance; a new Random is created on
        // every call.
        int pos = random.nextInt(ACTIVITY_IDS.length);
        return ACTIVITY_IDS[pos];
    }

    /**
     * 查找映射表中与文件类型对应、且声明仅接收一碰传分享的接收APP
     *
     * @param context         上下文Context
     * @param filePath        共享文件路径
     * @return 符合包名接收条件的接收APP集合
     */
    public static List<String> getBroadcastTargets(Context context, String filePath) {
        List<String> appNeedSendBroadcastList = new ArrayList<>();
        if (context == null) {
            ElneDorLog.logWarn(TAG, "the context is null");
            return appNeedSendBroadcastList;
        }

        if (filePath == null) {
            ElneDorLog.logWarn(TAG, "filePath is null");
            return appNeedSendBroadcastList;
        }
        // 获得文件扩展名
        String suffix = filePath.substring(filePath.lastIndexOf(CONFIG_SEPARATOR) + 1)
                .toUpperCase(Locale.ENGLISH);

        // The extension is everything after the last dot, upper-cased with an English locale so
        // that lookup ignores case: "/a/b/note.hdoc" gives "HDOC". A path with no dot is used
        // whole as the key.
        List<String> appNameList = APP_BROADCAST_MAP.get(suffix);
        if (appNameList == null) {
            ElneDorLog.logWarn(TAG, "appNeedSendBroadcastList list is null");
            return appNeedSendBroadcastList;
        }
        // Keeps the map's order and adds only the packages whose metadata flag is set; for HDOC
        // files each accepted package is also reported. A package that is not installed is
        // skipped, because the metadata check returns false when the package is not found.
        for (String appName : appNameList) {
            if (isHonorShareOnly(context, appName)) {
                appNeedSendBroadcastList.add(appName);
                if (suffix.equals("HDOC")) {
                    DataReport.reportNotepadPackage(appName);
                }
            }
        }
        return appNeedSendBroadcastList;
    }

    /**
     * 获取读取引导页展示时间
     *
     * @param context 上下文
     * @return 读取引导页展示时间
     */
    public static long getGuideTime(Context context) {
        if (context == null) {
            return -1;
        }

        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Returns -1 when the time was never saved or the context is null.
        return sp.getLong(SHOW_GUIDE_TIME, -1);
    }

    private static SpannableStringBuilder buildPrivacyDescription(Context context, String scene) {
        // Placeholders are handled in number order on a string that is rewritten after each step,
        // so each start offset is read from the string as it stands at that step.
        String ctaStr = context.getString(R.string.permission_content_no_nfc_with_hotspot_cn);
        String bluetooth = context.getString(R.string.permission_bluetooth);
        Map<String, Integer> start = new HashMap<>();
        Map<String, Integer> length = new HashMap<>();

        String permissionNetwork = context.getString(R.string.permission_network);
        // indexOf records only the first occurrence for styling, while String.replace substitutes
        // every occurrence, so a repeated placeholder is replaced everywhere but bolded only once.
        int startOfNetwork = ctaStr.indexOf(PRIVACY_PERMISSION_NETWORK);
        if (startOfNetwork != -1) {
            start.put(PRIVACY_PERMISSION_NETWORK, startOfNetwork);
            length.put(PRIVACY_PERMISSION_NETWORK, permissionNetwork.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_NETWORK, permissionNetwork);
        }

        int startOfBluetooth = ctaStr.indexOf(PRIVACY_PERMISSION_BLUETOOTH);
        if (startOfBluetooth != -1) {
            start.put(PRIVACY_PERMISSION_BLUETOOTH, startOfBluetooth);
            length.put(PRIVACY_PERMISSION_BLUETOOTH, bluetooth.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_BLUETOOTH, bluetooth);
        }
        // %3$s 同样替换为蓝牙权限并加粗
        int startOfBTInteraction = ctaStr.indexOf(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION);
        if (startOfBTInteraction != -1) {
            start.put(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION, startOfBTInteraction);
            length.put(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION, bluetooth.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_BLUETOOTH_INTERACTION, bluetooth);
        }
        String permissionWlan = context.getString(R.string.permission_wlan);
        int startOfWlan = ctaStr.indexOf(PRIVACY_PERMISSION_WLAN);
        if (startOfWlan != -1) {
            start.put(PRIVACY_PERMISSION_WLAN, startOfWlan);
            length.put(PRIVACY_PERMISSION_WLAN, permissionWlan.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_WLAN, permissionWlan);
        }

        String permissionNotification = context
                .getString(R.string.permission_notification);
        int startOfNotification = ctaStr.indexOf(PRIVACY_PERMISSION_NOTIFICATION);
        if (startOfNotification != -1) {
            start.put(PRIVACY_PERMISSION_NOTIFICATION,
                    startOfNotification);
            length.put(PRIVACY_PERMISSION_NOTIFICATION,
                    permissionNotification.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_NOTIFICATION,
                    permissionNotification);
        }

        String permissionStorage = context.getString(R.string.permission_storage);
        int startOfStorage = ctaStr.indexOf(PRIVACY_PERMISSION_STORAGE);
        if (startOfStorage != -1) {
            start.put(PRIVACY_PERMISSION_STORAGE, startOfStorage);
            length.put(PRIVACY_PERMISSION_STORAGE, permissionStorage.length());
            ctaStr = ctaStr.replace(PRIVACY_PERMISSION_STORAGE, permissionStorage);
        }
        // %7$s、%8$s、%9$s、%10$s 直接替换，不加粗
        ctaStr =  ctaStr.replace(PRIVACY_PERMISSION_ALL, bluetooth);
        // %7$s becomes the bluetooth text, %8$s the WLAN text and %9$s the digits "10"; none of
        // them is recorded in the maps.
        ctaStr =  ctaStr.replace(PRIVACY_PERMISSION_SCREENCAST, permissionWlan);
        ctaStr =  ctaStr.replace(PRIVACY_PERMISSION_VERSION, Integer.toString(10));
        String ctaDialogMsg = context.getString(R.string.permission_main_dialog);
        // TextUtils.equals accepts null, and only a scene exactly equal to "Settings" selects the
        // settings message.
        if (TextUtils.equals(scene, SETTING)) {
            ctaDialogMsg = context.getString(R.string.permission_main_settings);
        }
        // The message is substituted last, so any placeholder text inside the inserted message is
        // left unchanged.
        ctaStr =  ctaStr.replace(PRIVACY_PERMISSION_MESSAGE, ctaDialogMsg);

        return ShareUiUtils.buildPrivacySpannable(context, ctaStr, start, length);
    }

    /**
     * <曲面屏特性适配> 判断当前设备屏幕内是否含有曲面屏，如果有则返回true,反之为false
     *
     * @return true if has curved area in screen, otherwise false
     */
    public static boolean hasSideInScreen() {
        // Reads the value cached at class load; any non-empty property value counts as having a
        // curved side, and every call logs it.
        String curvedDisplay = CURVED_SIDE_DISPLAY;
        ElneDorLog.logInfo(TAG, "hasSideInScreenInner: " + curvedDisplay);
        if (!TextUtils.isEmpty(curvedDisplay)) {
            return true;
        }
        return false;
    }

    /**
     * viewStub 标签优化，将id对应的ViewStub标签inflate成View。
     *
     * @param id 资源文件里定义的标签id
     * @param view 查找标签所在的父视图
     * @return 未找到或者不是ViewStub返回Optional.empty(),否则返回inflate之后的View。
     */
    public static Optional<View> inflateViewStub(int id, View view) {
        if (view == null) {
            return Optional.empty();
        }
        // findViewById searches the view and its descendants; once a stub is inflated it leaves
        // the hierarchy, so a repeat call with the same id returns empty.
        View targetView  = view.findViewById(id);

        if (targetView == null) {
            return Optional.empty();
        }
        if (targetView instanceof ViewStub) {
            return Optional.of(((ViewStub)targetView).inflate());
        }
        ElneDorLog.detailLog(TAG, "id is not ViewStub", id);
        return Optional.empty();
    }

    /**
     * 初始化分享文件包类型／接受分享文件广播接收地址以及包名映射表
     */
    private static void initAppBroadcastMap() {
        List<String> mdocAppNameList = new ArrayList<>(2);
        // Both packages sit under the HDOC key; getBroadcastTargets still filters them by their
        // metadata, so a listing here does not by itself make a package a target. Keys must be
        // upper case because the lookup upper-cases the extension.
        mdocAppNameList.add("com.example.android.notepad");
        mdocAppNameList.add("com.hihonor.notepad");
        APP_BROADCAST_MAP.put("HDOC", mdocAppNameList);
    }

    public static boolean isOptbAllowed() {
        // Returns false only when the property equals "156" exactly; an unset property reads as
        // "0", which allows.
        String optbBrand = SystemPropertiesEx.get("msc.config.optb", "0");

        String themeConfig = "156";
        return !optbBrand.equals(themeConfig);
    }

    private static boolean isHonorShareOnly(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            // GET_META_DATA is needed for metaData to be filled; without it the bundle would be
            // null and every package would be rejected. A missing package, missing metadata and an
            // absent flag all give false.
            applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (applicationInfo == null) {
                ElneDorLog.logWarn(TAG, "applicationInfo is null");
                return false;
            }
            BaseBundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                ElneDorLog.logWarn(TAG, "metadata in applicationInfo is null");
                return false;
            }
            return metaData.getBoolean("isHonorShareOnly", false);
        } catch (PackageManager.NameNotFoundException e) {
            ElneDorLog.logError(TAG, "PackageManager.NameNotFoundException");
            return false;
        }
    }

    /**
     * 接入近似方屏接口，判断是否方屏
     * @param context 上下文context
     * @param activity 当前Activity，多窗口模式下不视为方屏
     * @return true为是方屏
     */
    public static boolean isNearSquareScreen(Context context, Activity activity) {
        // Multi-window mode is checked first and needs no context; a null activity skips that
        // check.
        if (activity != null && activity.isInMultiWindowMode()) {
            return false;
        }

        if (context == null) {
            return false;
        }
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        int width = metric.widthPixels;
        if (width <= 0) {
            return false;
        }
        int height = metric.heightPixels;
        // Height over width must fall strictly between 0.75 and 1.33: 2200 wide by 2480 high gives
        // 1.127 (true), and 1080 by 2400 gives 2.22 (false). A width of zero or less has already
        // returned false before this division.
        double ratio = height * 1.0 / width;
        return (ratio < 1.33 && ratio > 0.75);
    }

    /**
     * 判断语言是否藏语
     *
     * @return true 当前语言是藏语
     */
    public static boolean isTibetanLanguage() {
        // Locale.getDefault is the process default locale, read on each call; "bo" is matched as a
        // prefix of the language code.
        String curLanguage = Locale.getDefault().getLanguage();
        if (curLanguage.isEmpty()) {
            ElneDorLog.logError(TAG, "getLanguage error");
            return false;
        }
        ElneDorLog.detailLog(TAG, "curLanguage ", curLanguage);
        String languageConfig = "bo";
        return curLanguage.startsWith(languageConfig);
    }

    // 工厂模式或MMI测试时不视为桌面模式
    private static boolean isDesktopModeActive() {
        // Factory mode or MMI testing overrides the desktop property, so this returns false during
        // those runs.
        if (IS_FACTORY_MODE || IS_MMI_TESTING) {
            return false;
        }
        return IS_DESKTOP_MODE;
    }

    private static boolean isPadPcModeActive() {
        // Needs the desktop check above to pass and the pad-PC property to be set.
        return isDesktopModeActive() && IS_PAD_PC_MODE;
    }
}
