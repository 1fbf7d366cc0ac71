/*
 * Collects static helpers for a device-to-device share feature. They read and write its on/off and
 * UI state keys in Settings.Global, and its flags in the instantshare_pref SharedPreferences file.
 * They also drive a Wi-Fi enable flow that shows a confirmation dialog, track which recommendation
 * tips were already shown, and answer display, storage, network and capability queries.
 * SETTINGS_LOCK serialises the state-key writes and every access to the static tips status.
 * sendRecommendFileEvent lazily loads that status from preferences. updateRecTipsStatus only
 * advances a status that has already been loaded, so in a fresh process it changes nothing until
 * sendRecommendFileEvent has run.
 */
package com.hihonor.android.elnedor.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.fsm.FoldScreenManagerEx;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.elnedor.ui.OpenWifiDialogActivity;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.pgmng.plug.PowerKit;

import app.capsule.CapsuleManager;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.HiLogAuthUtils;
import app.elnedor.utils.ElneDorLog;
import app.resources2.AttrIds;
import share.decision.DecisionUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ShareUtils {
    /**
     * Taken by the privacy, id and state setters, by the getElneDorState read, and around
     * sRecTipsStatus in both tips methods. putElneDorState calls putElneDorUiState while already
     * holding it, which works because Java monitors are reentrant.
     */
    private static final Object SETTINGS_LOCK = new Object();

    /**
     * Held only by openWifiWhenSwitchOnInner while it handles a dialog answer.
     */
    private static final Object WIFI_LOCK = new Object();

    private static final String TAG = "ShareUtils";

    /**
     * Returned by getAuthType when reflection fails. It never equals
     * WifiConfiguration.KeyMgmt.NONE (0), so isOpenWifiNetwork treats an unknown auth type as not
     * open.
     */
    private static final int INVALID_AUTH_TYPE = Integer.MIN_VALUE;

    /**
     * Set by setSwitchFlag, cleared by resetSwitchFlag and returned by getSwitchFlag. No other
     * method here reads it, and none of them takes a lock.
     */
    private static boolean switchFlag = false;

    // -1: not loaded yet, 0: no tips shown, 1: mobile tips shown, 2: pc tips shown, 3: all tips shown
    private static int sRecTipsStatus = -1;

    /**
     * Read once when the class loads, defaulting to 0 when the property is absent.
     * isCapsuleSupported compares it with 2.
     */
    public static final int capsuleSupport = SystemPropertiesEx.getInt(
        "msc.dynamic_display.capsule_support", 0);

    /**
     * True only when the global key equals 1; an absent key reads as -1, giving false. A null
     * context returns true, which makes openWifiWhenSwitchOn skip its work.
     */
    public static boolean isSupportWifiTreeMode(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "isSupportWifiTreeMode, context is null");
            return true;
        }
        int result = Settings.Global.getInt(context.getContentResolver(),
            "hn_is_three_mode_support", -1);
        ElneDorLog.detailLog(TAG, "isSupportWifiTreeMode is : " + result);
        return result == 1;
    }
    /**
     * False when the application context is unavailable or the preference was never written.
     */
    public static boolean isUserAgreedPermissions() {
        Context ctx = ElneDorApplication.getContext();
        if (ctx == null) {
            ElneDorLog.logWarn(TAG, "useragree context null");
            return false;
        }
        SharedPreferences preferences = ctx.getSharedPreferences("instantshare_pref",
            Context.MODE_PRIVATE);
        return preferences.getBoolean("user_agree_permissions", false);
    }

    /**
     * Agreed means the stored int is exactly 1. An absent key defaults to 0, giving false.
     * putPrivacyPermissionState writes this key.
     */
    public static boolean isPrivacyPermissionAgreed() {
        Context ctx = ElneDorApplication.getContext();
        if (ctx == null) {
            ElneDorLog.logWarn(TAG, "useragreeinsetting context null");
            return false;
        }
        return Settings.Global.getInt(
            ctx.getContentResolver(), "privacy_permission_state", 0) == 1;
    }

    /**
     * The UI state values accepted by putElneDorUiState are -2 and -1 (default), 1 and 2 (open),
     * and 0. Anything else is dropped.
     */
    private static boolean isUiStateDefault(int uiState) {
        return uiState == -1
            || uiState == -2;
    }

    private static boolean isUiStateValid(int uiState) {
        return isUiStateDefault(uiState) || isUiStateOpen(uiState)
            || uiState == 0;
    }

    private static boolean isUiStateOpen(int uiState) {
        return uiState == 2
            || uiState == 1;
    }

    /**
     * The feature state accepts only -1, 0 and 1. For example, 2 passes isUiStateValid but not
     * this check.
     */
    private static boolean isElneDorStateWritable(int elneDorState) {
        return elneDorState == -1
            || elneDorState == 1
            || elneDorState == 0;
    }

    /**
     * True only when both platform calls return 2.
     */
    public static boolean isFoldScreenHalfMode() {
        return 2 == FoldScreenManagerEx.getFoldScreenType()
            && HwFoldScreenManagerEx.getDisplayMode() == 2;
    }

    public static boolean isFoldScreen() {
        return 2 == FoldScreenManagerEx.getFoldScreenType();
    }

    /**
     * Applies the dialog's answer. True enables Wi-Fi and records an audit log line and a report.
     * False calls UiUtil.hideDiscoverable instead.
     */
    private static void openWifiWhenSwitchOnInner(
            boolean clickOpenWifi, WifiManager wifiManager, Context context) {
        synchronized (WIFI_LOCK) {
            if (clickOpenWifi) {
                ElneDorLog.logInfo(TAG, "openWifi_click");
                wifiManager.setWifiEnabled(true);
                String content = "开启WLAN";
                HiLogAuthUtils.printAuthLog("openWifiWhenSwitchOn", content, context);
                DataReport.reportWifiStateChange("start");
            } else {
                UiUtil.hideDiscoverable(context);
            }
        }
    }

    /**
     * Hands the dialog's callback to the caller's Handler, so the Wi-Fi change runs on that
     * handler's thread rather than on the thread the dialog reports on.
     */
    private static void postOpenWifiResult(
            Handler handler, WifiManager wifiManager, Context context, boolean clickOpenWifi) {
        handler.post(() -> openWifiWhenSwitchOnInner(clickOpenWifi, wifiManager, context));
    }

    /**
     * Does nothing on null arguments, when isSupportWifiTreeMode is true, when there is no Wi-Fi
     * service, or when Wi-Fi is already on. Otherwise it either asks through
     * OpenWifiDialogActivity or, when the should_show_open_wifi preference (default true) is
     * false, enables Wi-Fi at once.
     */
    public static void openWifiWhenSwitchOn(Context context, Handler handler) {
        if (context == null || handler == null) {
            ElneDorLog.logError(TAG, "openWifiWhenSwitchOn Invalid params");
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (isSupportWifiTreeMode(context)) {
            return;
        }
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            ElneDorLog.detailLog(TAG, "openWifiWhenSwitchOn ");
            SharedPreferences preferences = context.getSharedPreferences("instantshare_pref",
                    Context.MODE_PRIVATE);
            boolean isNeedShowDialog = preferences.getBoolean("should_show_open_wifi",
                    true);
            if (isNeedShowDialog) {
                Settings.Global.putInt(
                    context.getContentResolver(), "share_window_mode", 1);
                // The listener is registered before the activity starts, so the answer can be
                // routed back through postOpenWifiResult to this call's handler and WifiManager.
                OpenWifiDialogActivity.setListener((boolean clickOpenWifi) ->
                    postOpenWifiResult(handler, wifiManager, context, clickOpenWifi)
                );
                Intent intent = new Intent(context, OpenWifiDialogActivity.class);
                // The context may not be an Activity, and Android refuses to start an activity
                // from such a context without FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The status bar is collapsed after the launch so the dialog is not left behind an
                // open notification panel.
                collapseStatusBar(context);
            } else {
                ElneDorLog.logInfo(TAG, "openWifi_directly");
                wifiManager.setWifiEnabled(true);
                String content = "开启WLAN";
                HiLogAuthUtils.printAuthLog("openWifiWhenSwitchOn", content, context);
                DataReport.reportWifiStateChange("start");
            }
        }
    }

    /**
     * Writes the state as given, with no range check, under SETTINGS_LOCK. The put result is only
     * logged.
     */
    public static void putPrivacyPermissionState(Context context, int state) {
        if (context == null) {
            ElneDorLog.logError(TAG, "putAgreePrivacyPermissionState, context is null");
            return;
        }
        synchronized (SETTINGS_LOCK) {
            boolean result = Settings.Global.putInt(
                context.getContentResolver(),
                "privacy_permission_state",
                state);
            ElneDorLog.logInfo(TAG, "set privacy permission state:" + state + ",res:" + result);
        }
    }

    public static void putShareIdPermissionState(Context context, int state) {
        if (context == null) {
            ElneDorLog.logError(TAG, "putAgreeShareIdState, context is null");
            return;
        }
        synchronized (SETTINGS_LOCK) {
            boolean result = Settings.Global.putInt(
                context.getContentResolver(),
                "share_id_permission_state",
                state);
            ElneDorLog.logInfo(TAG, "set id permission state:" + state + ",res:" + result);
        }
    }

    /**
     * Unlike the other setters, this one takes no lock and logs nothing when the context is null.
     */
    public static void putDeviceConnectedCount(Context context, int deviceConnectedCount) {
        if (context == null) {
            return;
        }
        boolean result = Settings.Global.putInt(context.getContentResolver(),
            "honorshare_device_connected", deviceConnectedCount);
        ElneDorLog.logInfo(TAG, "set putDeviceCountValue:" + deviceConnectedCount + ",succeed:"
                + result);
    }

    /**
     * The same value goes to two keys under different rules. instantshare_state is written only
     * for -1, 0 or 1, while putElneDorUiState always runs and writes the UI key only for -2 to 2.
     * For example, 0 writes both keys, 2 writes only the UI key, and 5 writes neither.
     */
    public static void putElneDorState(Context context, int elneDorState) {
        if (context == null) {
            ElneDorLog.logError(TAG, "putElneDorSettingsState, context is null");
            return;
        }
        synchronized (SETTINGS_LOCK) {
            if (isElneDorStateWritable(elneDorState)) {
                boolean result = Settings.Global.putInt(
                    context.getContentResolver(), "instantshare_state", elneDorState);
                ElneDorLog.logInfo(TAG, "set State:" + elneDorState + ",res:" + result);
            }
            putElneDorUiState(context, elneDorState);
        }
    }

    public static void putElneDorUiState(Context context, int elneDorUiState) {
        if (context == null) {
            ElneDorLog.logError(TAG, "putElneDorUiSettingsState, context is null");
            return;
        }
        synchronized (SETTINGS_LOCK) {
            if (isUiStateValid(elneDorUiState)) {
                boolean result = Settings.Global.putInt(
                    context.getContentResolver(), "instantshare_ui_state", elneDorUiState);
                ElneDorLog.logInfo(TAG, "set UiState:" + elneDorUiState + ",res:" + result);
            }
        }
    }

    public static void resetSwitchFlag() {
        switchFlag = false;
    }

    /**
     * Binds the decision service for any type with no null checks, and skips the tips-status
     * filter that sendRecommendFileEvent applies.
     */
    public static void sendRecommendEvent(Context context, String type) {
        synchronized (SETTINGS_LOCK) {
            DecisionUtil.bindService(context, type);
        }
    }

    /**
     * Only "pc" and "mobile" events pass. The event is then forwarded unless a tip for that type
     * was already shown. Status 0 forwards both types, 1 forwards only "pc", 2 forwards only
     * "mobile", and 3 forwards nothing.
     */
    public static void sendRecommendFileEvent(Context context, String type) {
        if (context == null) {
            ElneDorLog.logError(TAG, "Elnedor RecsendHnShareFileShareEvent, context is null");
            return;
        }
        if (type == null) {
            ElneDorLog.logError(TAG, "Elnedor RecsendHnShareFileShareEvent, type is null");
            return;
        }
        ElneDorLog.detailLog(TAG, "Elnedor Rec", "recommand report event type=", type);
        if (!"pc".equals(type) && !"mobile".equals(type)) {
            return;
        }
        synchronized (SETTINGS_LOCK) {
            // The early return covers only the in-memory 3. A value of 3 loaded from preferences
            // below falls to the default branch instead.
            if (sRecTipsStatus == 3) {
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "instantshare_pref", Context.MODE_PRIVATE);
            // The status is loaded lazily, once per process, from the elnedor_rec_perf preference,
            // defaulting to 0. This load is what makes later updateRecTipsStatus calls take
            // effect.
            if (sRecTipsStatus == -1) {
                sRecTipsStatus = sharedPreferences.getInt("elnedor_rec_perf",
                    0);
            }
            ElneDorLog.detailLog(TAG, "Elnedor Rec", "sendFileWithEvent RecTipsStatus",
                sRecTipsStatus);
            switch (sRecTipsStatus) {
                case 0:
                    DecisionUtil.bindService(context, type);
                    break;
                case 1:
                    if (!"mobile".equals(type)) {
                        DecisionUtil.bindService(context, type);
                    }
                    break;
                case 2:
                    if (!"pc".equals(type)) {
                        DecisionUtil.bindService(context, type);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * commit writes to disk synchronously on the calling thread. Its success result is not
     * checked.
     */
    public static void setDiscoverable(Context context, boolean discoverable) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "setDiscover context null");
            return;
        }
        ElneDorLog.logInfo(TAG, "setDiscoverPref:" + discoverable);
        SharedPreferences preferences = context.getSharedPreferences("instantshare_pref",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        sharedPreferencesEditor.putBoolean("discoverable_by_user", discoverable);
        sharedPreferencesEditor.commit();
    }

    public static void setSwitchFlag() {
        ElneDorLog.detailLog(TAG, "setSwitchFlag :", switchFlag);
        switchFlag = true;
    }

    /**
     * Discovering nearby devices scans over BLE, so BLE is switched on before a discover request.
     */
    public static void prepareDiscover() {
        BluetoothLeSwitch.enableBle(ElneDorApplication.getContext());
    }

    /**
     * Advances the tips status and persists it. From 0, "pc" moves it to 2 and any other type,
     * including null, moves it to 1. Status 1 or 2 moves to 3 whatever the type. Status -1 (not
     * loaded) and 3 are left unchanged. For example, 0 with "pc" becomes 2, and a following
     * "mobile" call makes it 3.
     */
    public static void updateRecTipsStatus(Context context, String type) {
        if (context == null) {
            ElneDorLog.logError(TAG, "updateRectTipsValue, context is null");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "instantshare_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        synchronized (SETTINGS_LOCK) {
            switch (sRecTipsStatus) {
                case 0:
                    if ("pc".equals(type)) {
                        sRecTipsStatus = 2;
                    }  else {
                        sRecTipsStatus = 1;
                    }
                    sharedPreferencesEditor.putInt("elnedor_rec_perf",
                        sRecTipsStatus);
                    sharedPreferencesEditor.commit();
                    break;
                case 1:
                case 2:
                    sRecTipsStatus = 3;
                    sharedPreferencesEditor.putInt(
                        "elnedor_rec_perf", sRecTipsStatus);
                    sharedPreferencesEditor.commit();
                    break;
                default:
                    break;
            }
            ElneDorLog.detailLog(TAG, "updateRecTipsValue, type = ", type, ", status = ",
                sRecTipsStatus);
        }
    }

    /**
     * Any orientation other than landscape counts as portrait here, including an undefined
     * orientation.
     */
    private static boolean isFoldScreenPortrait(Context context) {
        return 2 == CapsuleManager.getCapsuleStyle()
            && ((Configuration.ORIENTATION_LANDSCAPE
                != context.getResources().getConfiguration().orientation));
    }

    /**
     * Calls collapsePanels on the status bar service by reflection, since the method is looked up
     * on the service object's class at run time. A missing service, a missing method, a denied
     * permission or any other failure is logged and ignored.
     */
    public static void collapseStatusBar(Context context) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "collapseStatusBar context null");
            return;
        }
        String service = "statusbar";
        try {
            Object service1 = context.getSystemService(service);
            if (service1 == null) {
                ElneDorLog.logError(TAG, "collapseStatusBar failed, statusBarManager is null");
                return;
            }
            Method method = service1.getClass().getMethod("collapsePanels");
            if (method != null) {
                method.invoke(service1);
            }
        } catch (SecurityException exception) {
            ElneDorLog.logError(TAG, "collapseStatusBar SecurityException");
        } catch (Exception exception1) {
            ElneDorLog.logError(TAG, "collapseStatusBar Exception");
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For example,
     * 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px. A null context gives 0.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns a fixed subfolder of external storage, creating it if needed. Creation is tried
     * twice. If both attempts fail, or a SecurityException or IllegalArgumentException is thrown,
     * the storage root is returned instead, so callers always get a path but not always the
     * subfolder.
     */
    public static String getFileSavedDir() {
        String fileSavedDir = Environment.getExternalStorageDirectory().getPath();
        String dirPath = fileSavedDir + File.separator + "HONOR Share";
        File dir = new File(dirPath);
        if (dir.exists()) {
            return dirPath;
        } else {
            try {
                if (dir.mkdirs()) {
                    ElneDorLog.detailLog(TAG, "getFileSavedDir(): mkdirs success ");
                    return dirPath;
                } else {
                    ElneDorLog.detailLog(TAG, "getFileSavedDir(): mkdirs failed ");
                }
                if (dir.mkdirs()) {
                    ElneDorLog.detailLog(TAG, "getFileSavedDir(): retry mkdirs success ");
                    return dirPath;
                } else {
                    ElneDorLog.detailLog(TAG, "getFileSavedDir(): retry mkdirs failed ");
                }
            } catch (SecurityException securityException) {
                ElneDorLog.logError(TAG,
                    "getFileSavedDir(): retry mkdirs failed, security error: " + securityException.getMessage());
            } catch (IllegalArgumentException illegalArgumentException) {
                ElneDorLog.logError(TAG,
                    "getFileSavedDir(): retry mkdirs failed, illegal argument error: " + illegalArgumentException.getMessage());
            }
        }
        return fileSavedDir;
    }

    /**
     * The getInt overload without a default throws when the key is absent. That case, like a null
     * context, returns -1.
     */
    public static int getElneDorMode(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getElneDorSettingsMod, context is null");
            return -1;
        }
        try {
            return Settings.Global.getInt(context.getContentResolver(), "honorshare_mode");
        } catch (Settings.SettingNotFoundException e) {
            ElneDorLog.logError(TAG, "can't get mElneDorMode");
        }
        return -1;
    }

    /**
     * -1 means no context or setting absent. -1 is also a value putElneDorState can store, so
     * callers cannot tell these cases apart.
     */
    public static int getElneDorState(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getElneDorSettingsState, context is null");
            return -1;
        }
        try {
            // Reads under the same lock putElneDorState writes under.
            synchronized (SETTINGS_LOCK) {
                return Settings.Global.getInt(
                    context.getContentResolver(), "instantshare_state");
            }
        } catch (Settings.SettingNotFoundException settingNotFoundException) {
            ElneDorLog.logError(TAG, "can't get mElneDorState");
        }
        return -1;
    }

    // getAuthType is not public API, so it is called through reflection
    private static int getAuthType(WifiConfiguration config) {
        // getMethod either returns the method or throws NoSuchMethodException. Every listed
        // failure maps to INVALID_AUTH_TYPE.
        try {
            Method method = WifiConfiguration.class.getMethod("getAuthType");
            if (method == null) {
                return INVALID_AUTH_TYPE;
            }
            return (int) method.invoke(config);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            ElneDorLog.logError(TAG, ex.getLocalizedMessage());
            return INVALID_AUTH_TYPE;
        }
    }

    /**
     * Reads the boolean at index 1 of the AttrIds.styleableAttrs array, defaulting to false.
     * recycle must follow each obtainStyledAttributes call, and the value is copied out first
     * because it cannot be read after recycling.
     */
    public static boolean getBooleanAttribute(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            ElneDorLog.logError(TAG, "context or attrs is null");
            return false;
        }
        TypedArray types = context.obtainStyledAttributes(attrs, AttrIds.styleableAttrs);
        boolean globalEnable = types.getBoolean(1, false);
        types.recycle();
        return globalEnable;
    }

    public static boolean getSwitchFlag() {
        return switchFlag;
    }

    /**
     * True only when there is an active network, it is connected, and its type is TYPE_WIFI. A
     * connected mobile network gives false.
     */
    public static boolean isWifiNetworkConnected(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "getWifiNetworkState, context is null");
            return false;
        }
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                ElneDorLog.logError(TAG, "getWifiNetworkState, network is null");
                return false;
            }
            return isNetworkConnected(info) && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    private static boolean isNetworkConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    /**
     * Stops at the first volume that is removable and in the MEDIA_MOUNTED state. A volume mounted
     * read-only has a different state string and does not count.
     */
    public static boolean hasRemovableStorageMounted(Context context) {
        if (context == null) {
            return false;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(StorageManager.class);
        if (storageManager == null) {
            return false;
        }
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        for (StorageVolume volume : storageVolumes) {
            if (volume.isRemovable() && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUpdateNfcVersionAgreed() {
        Context ctx = ElneDorApplication.getContext();
        if (ctx == null) {
            ElneDorLog.logWarn(TAG, "isUpdateNfcVersion context null");
            return false;
        }
        SharedPreferences preferences = ctx.getSharedPreferences("instantshare_pref",
            Context.MODE_PRIVATE);
        return preferences.getBoolean("agree_notice_in_nfc_version", false);
    }

    /**
     * Enabled means the stored state is exactly 1. An absent key or a null context reads as -1,
     * giving false.
     */
    public static boolean isShareEnabled(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "isShareEnable, context is null");
            return false;
        }
        return getElneDorState(context) == 1;
    }

    /**
     * On a foldable, landscape layout is used in half mode, or when capsule style is 2 and the
     * device is not in landscape. On other devices it is used whenever capsule support is enabled,
     * even in portrait, or when the orientation is landscape.
     */
    public static boolean shouldUseLandscapeLayout(Context context) {
        if (context == null) {
            return false;
        }
        if (isFoldScreen()) {
            return isFoldScreenHalfMode() || isFoldScreenPortrait(context);
        }
        return isCapsuleSupported()
            || context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isConnectedToOpenWifi(Context context) {
        if (!isWifiNetworkConnected(context)) {
            ElneDorLog.logInfo(TAG, "not connecting wifi");
            return false;
        }
        // Passing null makes isOpenWifiNetwork look up the current connection itself.
        return ShareUtils.isOpenWifiNetwork(context, null);
    }

    /**
     * Decides whether a Wi-Fi network is open by looking up its saved configuration by network id.
     * The network counts as open only when the auth type read by reflection equals KeyMgmt.NONE. A
     * missing configuration or a failed reflection call returns false.
     */
    public static boolean isOpenWifiNetwork(Context context, WifiInfo filterWifiInfo) {
        if (context == null) {
            return false;
        }
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo connectionInfo = filterWifiInfo;
        // A caller-supplied WifiInfo is used as is. Only the current connection is checked for a
        // null SSID.
        if (filterWifiInfo == null) {
            connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null || connectionInfo.getSSID() == null) {
                ElneDorLog.logError(TAG, "fail to get Wifi connectionInfo!");
                return false;
            }
        }
        WifiConfiguration config =
            WifiManagerEx.getWifiConfigurationForNetworkId(wifiManager, connectionInfo.getNetworkId());
        if (config != null) {
            int securityType = getAuthType(config);
            ElneDorLog.debugLog(TAG, "Current Network Security:", securityType);
            if (securityType != WifiConfiguration.KeyMgmt.NONE) {
                return false;
            }
        } else {
            ElneDorLog.logError(TAG, "network information not found!");
            return false;
        }
        return true;
    }

    /**
     * Asks PowerKit for the foreground package, retrying once if it is null. The result is true
     * only when PowerKit reports package type 5 for that package. A RemoteException leaves the
     * type at -1, giving false.
     */
    public static boolean isTopFrontAppSpecialType(Context context) {
        PowerKit powerKit = PowerKit.getInstance();
        if (powerKit == null) {
            ElneDorLog.logWarn(TAG, "PowerKit instance return null");
            return false;
        }
        int type = -1;
        try {
            String myPackageName = powerKit.getTopFrontApp(context);
            ElneDorLog.debugLog(TAG, "foreground app is", myPackageName);
            if (myPackageName == null) {
                myPackageName = powerKit.getTopFrontApp(context);
                ElneDorLog.debugLog(TAG, "foreground app is", myPackageName);
            }
            if (myPackageName == null) {
                return false;
            }
            type = powerKit.getPkgType(context, myPackageName);
        } catch (RemoteException remoteException) {
            ElneDorLog.logWarn(TAG, "PowerKit is in error");
        }
        return type == 5;
    }

    /**
     * For user 0 this is always false. For any other user it is true unless a ready SIM reports
     * mobile data enabled. For example, a secondary user with no SIM returns true.
     */
    public static boolean shouldIgnoreWifiDisconnect(Context context) {
        int userId = ActivityManagerEx.getCurrentUser();
        if (userId == 0) {
            return false;
        }
        boolean isDataEnabled = false;

        try {
            Object mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager instanceof TelephonyManager) {
                TelephonyManager telephonyManager = (TelephonyManager) mTelephonyManager;
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    // isDataEnabled is called through reflection. A missing method or a failed
                    // call is logged and leaves isDataEnabled false.
                    Object dataEnabled = telephonyManager.getClass()
                        .getMethod("isDataEnabled").invoke(telephonyManager);
                    if (dataEnabled instanceof Boolean) {
                        isDataEnabled = (Boolean) dataEnabled;
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException tes) {
            ElneDorLog.logWarn(TAG,
                "isSubUserModeIgnoreWifiDisconnect: invoke isDataEnabled error.");
        }

        ElneDorLog.logInfo(TAG, "isSubUserModeIgnoreWifiDisconnect:  isDataEnabled = " +
            isDataEnabled);
        return !isDataEnabled;
    }

    public static boolean isCapsuleSupported() {
        return capsuleSupport == 2;
    }

    /**
     * Checks the standard NFC hardware feature, returning false when the application context is
     * unavailable.
     */
    public static boolean isSupportNfc() {
        Context ctx = ElneDorApplication.getContext();
        if (ctx == null) {
            ElneDorLog.logError(TAG, "get isSupportNfc failed, context is null.");
            return false;
        }
        boolean result = ctx.getPackageManager().hasSystemFeature("android.hardware.nfc");
        ElneDorLog.detailLog(TAG, "isSupportNfc : " + result);
        return result;
    }

    /**
     * The property is a comma-separated list, defaulting to "0" when absent. Any entry that is "0"
     * after trimming means not capable. For example, "1, 2" returns true and "1,0" returns false.
     * A RuntimeException from reading the property also returns false.
     */
    public static boolean isSuperDeviceCapable() {
        try {
            String superDeviceCapability = SystemPropertiesEx.get("msc.super_device.capability_level", "0");
            String[] capabilities = superDeviceCapability.split(",");
            for (String capability : capabilities) {
                if ("0".equals(capability.trim())) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException runtime) {
            ElneDorLog.logError(TAG, "get super_device capability fail");
        }
        return false;
    }

    /**
     * Writes the string as given, with no lock and no validation, and logs whether the put
     * succeeded.
     */
    public static void putLastDeviceConnectedType(Context context, String deviceType) {
        if (context == null) {
            return;
        }
        boolean result = Settings.Global.putString(context.getContentResolver(),
            "honorshare_last_device_connected_type", deviceType);
        ElneDorLog.logInfo(TAG, "set last device connected type:" + deviceType + ",succeed:" + result);
    }
}
