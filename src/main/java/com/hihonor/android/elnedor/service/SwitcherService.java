/*
 * Handles queued start requests that switch sharing between off, VAS discovery, discoverable and
 * discover states, or start the sync service. onHandleIntent sends a request to handleOpenIntent
 * when share_mode_only is -2, and otherwise to handleStateIntent. handleStateIntent reads the
 * stored state and the intent extras, drops the request until the user is unlocked, and then
 * dispatches to closeAllDiscovery, turnOffShare, setVasDiscovery or refreshState. refreshState
 * decides whether a permission, prompt or account screen comes first, and then runs
 * openDiscoverable or openDiscover. Shared state lives in the stored share state, the
 * instantshare_pref preferences and the static sharingMode; a weakly held static callback is told
 * whether the discover dialog should show.
 */
package com.hihonor.android.elnedor.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.UserManager;
import android.provider.Settings;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.HiLogAuthUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;
import app.share.settings.SuperDeviceManager;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.ui.LaterCloseSwitchAlertDialogActivity;
import com.hihonor.android.elnedor.ui.PermissionRequestActivity;
import com.hihonor.android.elnedor.ui.PermissionRequestFirstUseActivity;
import com.hihonor.android.elnedor.ui.hnsync.PermissionRequestPromptActivity;
import com.hihonor.android.elnedor.ui.hnsync.PermissionRequestSecondUseActivity;

import jaldatix.JaldaTixGetter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * As an IntentService, onHandleIntent calls run one at a time on a worker thread, while onCreate
 * and onDestroy run on the main thread.
 */
public class SwitcherService extends IntentService {
    /**
     * Shared monitor for sharingMode and the discoverable_by_user preference, so the static
     * getters see the values written by the service.
     */
    private static final Object lock = new Object();

    /**
     * Last mode accepted by setModePref and read through getSharingMode; it stays 0 until a mode
     * other than -1 is stored.
     */
    private static int sharingMode;

    /**
     * Held weakly so a registered dialog owner can still be collected; each use calls get() and
     * skips the callback when it has been cleared.
     */
    private static WeakReference<DiscoverDialogCallback> sDiscoverDialogCallback;

    /**
     * Cached support_nearby_pull metadata value; it keeps its previous value when the package
     * lookup fails, and onDestroy resets it to no_support.
     */
    private String mNearbyPullSupport;

    /**
     * Set in onCreate only when the system service really is a UserManager; both request handlers
     * call isUserUnlocked on it.
     */
    private UserManager mUserManager;

    private LocalBroadcastManager mLocalBroadcast;

    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper; it is
     * passed to openWifiWhenSwitchOn.
     */
    private Handler mHandler;

    public SwitcherService() {
        super("SwitchService");
    }

    /**
     * 设置碰一碰搜索确认框回调用于展示
     *
     * @param callback 确认框回调
     */
    public static synchronized void setDialogCallback(DiscoverDialogCallback callback) {
        // Replaces any earlier callback; a null argument yields a reference whose get() returns
        // null, which every caller treats as no callback.
        sDiscoverDialogCallback = new WeakReference<DiscoverDialogCallback>(callback);
    }

    /**
     * Calls a content provider method through the resolver with an empty argument; any failure is
     * logged and swallowed so that opening discover mode carries on.
     */
    private void setNearbyExtraDeviceInfo() {
        ElneDorLog.info("SwitchService",
                "setNearbyExtraDeviceInfo");
        try {
            getContentResolver().call("com.hihonor.mediaprocessor.hdr.HdrDeviceInformationProvider",
                    "hdr_nearby_extra_device_info",
                    "", null);
        } catch (SecurityException e) {
            ElneDorLog.error("SwitchService",
                    "setNearbyExtraDeviceInfo call method error because of security.");
        } catch (Exception e) {
            ElneDorLog.error("SwitchService",
                    "setNearbyExtraDeviceInfo call method error.");
        }
    }

    /**
     * Ignores -1 so a default mode cannot overwrite the last real one; for example, setModePref(1)
     * then setModePref(-1) leaves getSharingMode() at 1.
     */
    public static void setModePref(int mode) {
        synchronized (lock) {
            if (mode == -1) {
                ElneDorLog.info("SwitchService", "skip setModePref SHARING_MODE_DEFAULT");
                return;
            }
            ElneDorLog.debug("SwitchService", "setModePref:", mode);
            sharingMode = mode;
        }
    }

    /**
     * With hwSyncEnabled set and a stored state already at -1, only the UI state is refreshed and
     * teardown is skipped. Otherwise the stored state is set to -1 before closeDiscoverable writes
     * -1 again and notifies listeners, and the profile status is reset last.
     */
    private void closeAllDiscovery(int state) {
        if (ElneDorConstants.hwSyncEnabled) {
            if (state == -1) {
                ElneDorLog.debug("SwitchService", "ElneDor is already ALL_OFF>>>");
                ShareUtils.putElneDorUiState(getApplicationContext(), -1);
                return;
            }
        }
        ElneDorLog.debug("SwitchService", "doSetCloseDiscoveryAll,start");
        ShareUtils.putElneDorState(getApplicationContext(), -1);
        closeDiscoverable();
        HiLogAuthUtils.printAuthLog("startToCloseDiscoverable", "关闭无线外围接口:NFC", getApplicationContext());
        SuperDeviceManager.getInstance().updateProfileStatus(0);
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        ElneDorLog.debug("SwitchService", "doSetCloseDiscoveryAll,over");
    }

    /**
     * Same early return as closeAllDiscovery when sharing is already off; handleStateIntent uses
     * it for both states -1 and 0 when honorShareEnabled is false.
     */
    private void turnOffShare(int state) {
        if (ElneDorConstants.hwSyncEnabled) {
            if (state == -1) {
                ElneDorLog.debug("SwitchService", "ElneDor is already OFF>>>");
                ShareUtils.putElneDorUiState(getApplicationContext(), -1);
                return;
            }
        }
        // Status -2 is written here, while closeAllDiscovery leaves the status as -1 through
        // putElneDorState.
        ShareUtils.putElneDorUiState(getApplicationContext(), -2);
        closeDiscoverable();
        HiLogAuthUtils.printAuthLog("startToCloseDiscoverable", "关闭无线外围接口:NFC", getApplicationContext());
        SuperDeviceManager.getInstance().updateProfileStatus(0);
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
    }

    /**
     * Reports a data event only when the intent carries close_hwsync_by_timeout set to true; a
     * missing extra counts as false.
     */
    private void handleTimeoutClose(Intent intent) {
        if (intent == null) {
            return;
        }
        final boolean isTimeoutClose =
                IntentUtils.getBooleanExtra(intent, "close_hwsync_by_timeout", false);
        if (isTimeoutClose) {
            DataReport.reportCustomEvent(20);
        }
    }

    /**
     * Returns true only when hwSyncEnabled is set and the requested mode equals the last one,
     * which makes handleOpenIntent stop. A changed mode writes setting value 2 for mode 1 or 3 for
     * mode 0, and the false result lets the caller continue.
     */
    private boolean setHnSyncMode(int shareMode, int lastSharemode) {
        if (ElneDorConstants.hwSyncEnabled) {
            if (shareMode == lastSharemode) {
                ElneDorLog.debug("SwitchService", "Hnsync is already ON");
                return true;
            }
        }
        if (shareMode == lastSharemode) {
            return false;
        }
        if (shareMode == 1) {
            Settings.Global.putInt(getContentResolver(), "honorshare_mode", 2);
        } else if (shareMode == 0) {
            Settings.Global.putInt(getContentResolver(), "honorshare_mode", 3);
        } else {
            ElneDorLog.debug("SwitchService", "Invalid shareMode!");
        }
        return false;
    }

    /**
     * When the stored state is already 1, the UI state is refreshed to 1 and true is returned.
     * Otherwise the UI state becomes 1 or 2 depending on honorShareEnabled, and false lets opening
     * proceed.
     */
    private boolean handleElneDorOn(int shareMode, int lastStage, int lastSharemode) {
        if (lastStage == 1) {
            ElneDorLog.debug("SwitchService", "ElneDor is already ON");
            ShareUtils.putElneDorUiState(getApplicationContext(), 1);
            return true;
        }
        if (lastStage != 1) {
            if (ElneDorConstants.honorShareEnabled) {
                ShareUtils.putElneDorUiState(getApplicationContext(), 1);
            } else {
                ShareUtils.putElneDorUiState(getApplicationContext(), 2);
            }
        }
        return false;
    }

    /**
     * With the config flag set and permissions not agreed, the dialog is always needed. Otherwise
     * a first-use request never needs it, and a later request needs it only when the stored state
     * is -1 and the matching preference allows it.
     */
    private boolean needPermissionDialog(final boolean firstUse) {
        if (ElneDorConstants.honorShareConfigEnabled && !ShareUtils.isUserAgreedPermissions()) {
            return true;
        }
        if (!firstUse) {
            if (ShareUtils.getElneDorState(getApplicationContext()) != -1) {
                return false;
            }
            SharedPreferences sharedPreferences =
                    getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
            // With hwSyncEnabled, an NFC device whose NFC update is not agreed always gets the
            // dialog; otherwise should_show_dialogue_first_use decides, defaulting to true.
            // Without hwSyncEnabled, should_show_permission_dialogue decides, also defaulting to
            // true.
            return ElneDorConstants.hwSyncEnabled ?
                    !ShareUtils.isSupportNfc() || ShareUtils.isUpdateNfcVersionAgreed()
                            ? sharedPreferences.getBoolean("should_show_dialogue_first_use", true)
                            : true : sharedPreferences.getBoolean("should_show_permission_dialogue", true);
        } else {
            return false;
        }
    }

    /**
     * False whenever hwSyncEnabled is off; otherwise returns the stored flag, which defaults to
     * true.
     */
    private boolean shouldShowHwSyncDialog() {
        if (ElneDorConstants.hwSyncEnabled) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("should_show_dialogue_hwsync", true);
        } else {
            return false;
        }
    }

    /**
     * The prompt applies only when all of these hold: hwSyncEnabled is set, share mode is 1,
     * skipDialogPrompt is not 1, and the device is on an open Wi-Fi network.
     */
    private boolean needPromptForSharing(int shareMode, int skipDialogPrompt) {
        if (!ElneDorConstants.hwSyncEnabled) {
            return false;
        }
        if (shareMode != 1) {
            return false;
        }
        if (skipDialogPrompt == 1) {
            return false;
        }
        return ShareUtils.isConnectedToOpenWifi(getApplicationContext());
    }

    /**
     * Runs clearPictureCache off the service thread; the thread's own handler logs anything that
     * escapes instead of passing it to the default handler.
     */
    private void clearPictureCacheAsync() {
        final Thread thread = new Thread(this::clearPictureCache);
        thread.setName("ClearCacheFile");
        thread.setUncaughtExceptionHandler(SwitcherService::logUncaughtException);
        thread.start();
    }

    private void startActivityOnDisplay(Intent intent) {
        // A context bound to the PC display is built whenever that display exists, but it is used
        // only while PC cast mode is active; otherwise the service context starts the activity.
        Context context = ShareUiUtils.getPcDisplay(this) != null
                ? createDisplayContext(ShareUiUtils.getPcDisplay(this)) : null;
        // NEW_TASK is needed because a service has no activity task to launch into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ShareUiUtils.isPcCastModeActive() && context != null) {
            context.startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The preference key is the file name under the app files directory. The key is removed only
     * after a successful delete, so a failed delete is retried by the next cleanup, and a missing
     * file keeps its key.
     */
    private void deleteCacheFile(SharedPreferences sharedPreferences,
            Map.Entry<String, ?> entry) {
        File file = new File(getFilesDir(), entry.getKey());
        if (!file.exists()) {
            ElneDorLog.info("SwitchService", "fileName is not exist. ");
        } else {
            if (file.delete()) {
                sharedPreferences.edit().remove(entry.getKey()).commit();
                ElneDorLog.debug("SwitchService", "delTempFile is success");
            } else {
                ElneDorLog.warn("SwitchService", "delTempFile is fail.");
            }
        }
    }

    /**
     * Clears the saved timeout and tells the callback not to show its dialog before storing state
     * -1 and discoverable false, so listeners notified afterwards see the closed state.
     */
    private void closeDiscoverable() {
        ElneDorLog.debug("SwitchService", "doCloseDiscoverable");
        ShareLifeManager.getInstance().saveTimeout(-1L);
        DiscoverDialogCallback callback = sDiscoverDialogCallback == null ? null : sDiscoverDialogCallback.get();
        if (callback != null) {
            callback.onResult(false);
        }
        ShareUtils.putElneDorState(getApplicationContext(), -1);
        setDiscoverPref(false);
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo
                    ("com.hihonor.systemserver", PackageManager.GET_META_DATA);
            mNearbyPullSupport = appInfo.metaData.getString("support_nearby_pull",
                    "no_support");
        } catch (PackageManager.NameNotFoundException e) {
            ElneDorLog.error("SwitchService",
                    "doCloseDiscoverable Exception:" + e.getLocalizedMessage());
        }
        // With nearby pull support the timeout alarm is cancelled and nearby pull is reset.
        // Without it, a synchronous local broadcast carrying no new_status tells receivers that
        // the state changed.
        if ("support".equals(mNearbyPullSupport)) {
            ShareLifeManager.getInstance().cancelTimeoutAlarm();
            ShareLifeManager.getInstance().resetNearbyPull();
        }
        if (!"support".equals(mNearbyPullSupport) &&
                mLocalBroadcast != null) {
            final Intent statusIntent = new Intent(
                    "com.hihonor.instantshare.action.LOCAL_ACTION_DISCOVER_STATE_CHANGED");
            mLocalBroadcast.sendBroadcastSync(statusIntent);
        }
    }

    /**
     * Enters discover mode by starting the cache cleanup and broadcasting new_status 2
     * asynchronously; the mode argument is only logged.
     */
    private void openDiscover(int mode) {
        // 进入搜索模式
        ElneDorLog.debug("SwitchService", "doOpenDiscover mode", mode);
        clearPictureCacheAsync(); // 清理图片缓存
        ElneDorLog.debug("SwitchService",
                "doOpenDiscover ElneDorConstants.LOCAL_ACTION_DISCOVER_STATE_CHANGED");
        final Intent statusIntent = new Intent(
                "com.hihonor.instantshare.action.LOCAL_ACTION_DISCOVER_STATE_CHANGED");
        if (mLocalBroadcast != null) {
            statusIntent.putExtra("new_status", 2);
            mLocalBroadcast.sendBroadcast(statusIntent);
        }
    }

    private void openDiscoverable(int shareMode, int skipDialogPrompt) {
        ElneDorLog.debug("SwitchService", "doOpenDiscoverable mode", shareMode);
        clearPictureCacheAsync(); // 清理图片缓存
        ElneDorLog.debug("SwitchService", "ElneDorAdapter.HW_SHARE_ON before");
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo
                    ("com.hihonor.systemserver", PackageManager.GET_META_DATA);
            mNearbyPullSupport = appInfo.metaData.getString("support_nearby_pull",
                    "no_support");
        } catch (PackageManager.NameNotFoundException e) {
            ElneDorLog.error("SwitchService",
                    "doOpenDiscoverable Exception:" + e.getLocalizedMessage());
        }
        ElneDorLog.debug("SwitchService", "doOpenDiscoverable ElneDorAdapter.HW_SHARE_ON before");
        // Read before setDiscoverPref(true) below; this earlier value keeps the timeout dialog
        // from reappearing when the device was already discoverable.
        boolean preDiscoverbleState = isDiscoverableByUser(ElneDorApplication.getAppContext());
        ShareUtils.putElneDorState(getApplicationContext(), 1);
        ElneDorLog.debug("SwitchService",
                "doOpenDiscoverable setDiscoverableSharePref before preDiscoverableState:" +
                        preDiscoverbleState);
        setDiscoverPref(true);
        ElneDorLog.debug("SwitchService", "doOpenDiscoverable setDiscoverableSharePref after");
        JaldaTixGetter.getInstance(getApplicationContext())
                .setNeedUpdate(true);
        if (!"support".equals(mNearbyPullSupport)) {
            final Intent statusIntent = new Intent(
                    "com.hihonor.instantshare.action.LOCAL_ACTION_DISCOVER_STATE_CHANGED");
            statusIntent.putExtra("new_status", 1);
            LocalBroadcastManager localBroadcast = mLocalBroadcast;
            if (localBroadcast != null) {
                localBroadcast.sendBroadcast(statusIntent);
            }
        }
        // skipDialogPrompt 1 skips the dialog entirely. With 2, a registered callback can still
        // show it, but the alert activity is never launched. For example, with prompt 2, dialog
        // wanted, not previously discoverable and no callback, nothing is shown.
        if (skipDialogPrompt != 1) {
            boolean isNeedShowDialog = shouldShowTimeoutCloseDialog();
            ElneDorLog.info("SwitchService",
                    "isNeedShowDialog: " + isNeedShowDialog + " preDiscoverableState: " +
                            preDiscoverbleState);
            if (isNeedShowDialog && !preDiscoverbleState) {
                DiscoverDialogCallback callback = sDiscoverDialogCallback == null ? null : sDiscoverDialogCallback.get();
                if (callback != null) {
                    callback.onResult(true);
                } else if (skipDialogPrompt != 2) {
                    Settings.Global.putInt(getContentResolver(), "share_window_mode", 1);
                    startActivityOnDisplay(new Intent(this, LaterCloseSwitchAlertDialogActivity.class));
                    ShareUtils.collapseStatusBar(this);
                }
            }
        }
        // Reads back the flag just written by setDiscoverPref(true), so with nearby pull support
        // the timeout alarm starts unless the flag reads false.
        if ("support".equals(mNearbyPullSupport)) {
            ShareLifeManager.getInstance().setSupportNearbyPull(true);
            ElneDorLog.debug("SwitchService",
                    "initPermissionDialogShow startTimeoutAlarm or cancelTimeoutAlarm");
            boolean isDiscoverbleByUser = isDiscoverableByUser(getApplicationContext());
            if (isDiscoverbleByUser) {
                ShareLifeManager.getInstance().startTimeoutAlarm();
            } else {
                ShareLifeManager.getInstance().cancelTimeoutAlarm();
            }
        }
    }

    /**
     * Power-on path: clears any saved timeout and restarts the alarm without touching the stored
     * state or the preferences.
     */
    private void openDiscoverableForPowerOn() {
        ElneDorLog.debug("SwitchService", "doOpenDiscoverableForPowerOn");
        ElneDorLog.debug("SwitchService", " startTimeoutAlarm FromSystemServer ForPowerOn");
        ShareLifeManager.getInstance().saveTimeout(-1L);
        ShareLifeManager.getInstance().startTimeoutAlarm();
    }

    /**
     * Stores the mode only with hwSyncEnabled, then starts the sync service restricted to this
     * package; start failures are logged and not rethrown.
     */
    private void openHnSync(int shareMode) {
        ElneDorLog.debug("SwitchService", "doOpenHnSync mode", shareMode);
        if (ElneDorConstants.hwSyncEnabled) {
            setModePref(shareMode);
        }
        final Intent intent = new Intent("com.hihonor.instantshare.action.START_HNSYNC_SERVICE");
        intent.setPackage(getApplicationContext().getPackageName());
        try {
            ElneDorLog.info("SwitchService", "startService invoke doOpenHnSync");
            getApplicationContext().startService(intent);
        } catch (SecurityException e) {
            ElneDorLog.error("SwitchService",
                    "startService occur SecurityException:" + e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.error("SwitchService", "startService occur some exception");
        }
    }

    /**
     * Unlike closeAllDiscovery, this stores state 0 without calling closeDiscoverable, and it
     * always cancels the alarm and resets nearby pull whatever the nearby pull support.
     */
    private void setVasDiscovery(int lastStage) {
        if (ElneDorConstants.hwSyncEnabled) {
            if (lastStage == 0) {
                ElneDorLog.debug("SwitchService", "ElneDor is already VAS>>>");
                ShareUtils.putElneDorUiState(getApplicationContext(), 0);
                return;
            }
        }
        ElneDorLog.debug("SwitchService", "doSetVASDiscovery,start");
        ShareLifeManager.getInstance().saveTimeout(-1L);
        DiscoverDialogCallback callback = sDiscoverDialogCallback == null ? null : sDiscoverDialogCallback.get();
        if (callback != null) {
            callback.onResult(false);
        }
        ShareUtils.putElneDorState(getApplicationContext(), 0);
        setDiscoverPref(false);
        HiLogAuthUtils.printAuthLog("startToCloseDiscoverable", "关闭无线外围接口:NFC", getApplicationContext());
        SuperDeviceManager.getInstance().updateProfileStatus(0);
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        ShareLifeManager.getInstance().cancelTimeoutAlarm();
        ShareLifeManager.getInstance().resetNearbyPull();
        ElneDorLog.debug("SwitchService", "doSetVASDiscovery,over");
    }

    /**
     * Static so other components can query it; it returns false for a null context or when the
     * flag was never written.
     */
    public static boolean isDiscoverableByUser(Context appContext) {
        if (appContext == null) {
            ElneDorLog.error("SwitchService",
                    "getDiscoverableStateSharePref, context is null");
            return false;
        }
        synchronized (lock) {
            SharedPreferences sharedPreferences =
                    appContext.getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("discoverable_by_user", false);
        }
    }

    public static int getSharingMode() {
        synchronized (lock) {
            return sharingMode;
        }
    }

    /**
     * Branch order matters: permission screens win, then the open Wi-Fi prompt, then state 1 opens
     * discoverable and state 2 opens discover. For example, state 2 with privacy permission not
     * agreed launches a permission screen even when needPermissionDialog is false.
     */
    private void refreshState(int shareMode, final boolean fIrstUse, int skipDialogPrompt,
            boolean isSkipAccountDialog, int lastStage, int state) {
        if (needPermissionDialog(fIrstUse) || (isDiscoverMode(state) && !ShareUtils.isPrivacyPermissionAgreed())) {
            Intent activityIntent;
            // Only the first-use screen receives the request details in its extras, so it can
            // replay the request afterwards.
            if (ElneDorConstants.hwSyncEnabled) {
                Settings.Global.putInt(getContentResolver(), "share_window_mode", 1);
                activityIntent = new Intent(this, PermissionRequestFirstUseActivity.class);
                activityIntent.putExtra("share_state", lastStage);
                activityIntent.putExtra("share_mode", shareMode);
                activityIntent.putExtra("skip_dialog_prompt", skipDialogPrompt);
                activityIntent.putExtra("new_status", state);
            } else {
                activityIntent = new Intent(this, PermissionRequestActivity.class);
            }
            startActivityOnDisplay(activityIntent);
            ShareUtils.collapseStatusBar(this);
        } else if (needPromptForSharing(shareMode, skipDialogPrompt)) {
            final Intent promptIntent = new Intent(this, PermissionRequestPromptActivity.class);
            promptIntent.putExtra("share_state", lastStage);
            startActivityOnDisplay(promptIntent);
            ShareUtils.collapseStatusBar(this);
        } else if (state == 1) {
            if (!isSkipAccountDialog) {
                showSecondUseAccountDialog();
            }
            if (shareMode == 1 && shouldShowHwSyncDialog()) {
                ElneDorLog.debug("SwitchService", "Skip HwSync Tips");
            }
            openDiscoverable(shareMode, skipDialogPrompt);
        } else if (state == 2) {
            openDiscover(shareMode);
            setNearbyExtraDeviceInfo();
        }
    }

    /**
     * Defaults to true when the timeout-close dialog key is absent.
     */
    private boolean shouldShowTimeoutCloseDialog() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
        return sharedPreferences
                .getBoolean("should_show_dialogue_timeout_close", true);
    }

    /**
     * Each entry maps a cached file name to a Long timestamp in milliseconds; entries holding any
     * other value type are logged and kept.
     */
    private void clearPictureCache() {
        ElneDorLog.debug("SwitchService", "clearPictureCache");
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = getSharedPreferences("instantshare_cache_picture_pref",
                    Context.MODE_PRIVATE);
        } catch (IllegalStateException e) {
            ElneDorLog.debug("SwitchService",
                    "getSharedPreferences :", e.getLocalizedMessage());
        }
        if (sharedPreferences == null) {
            return;
        }
        Map<String, ?> all = sharedPreferences.getAll();
        if (all == null) {
            return;
        }
        for (Map.Entry<String, ?> item : all.entrySet()) {
            if (!(item.getValue() instanceof Long)) {
                ElneDorLog.warn("SwitchService", "invalid time value");
            } else {
                // remove pictures cached more than 180 days ago
                if (15552000000L <= System.currentTimeMillis() - ((Long) item.getValue())) {
                    deleteCacheFile(sharedPreferences, item);
                }
            }
        }
    }

    private static void logUncaughtException(Thread thread, Throwable param) {
        // log exceptions escaping the cache cleaning thread
        ElneDorLog.warn("SwitchService",
                "exception: " + param + " occurred for thread: " + thread);
    }

    /**
     * Returns early when should_show_dialogue_second_use is false. Otherwise the second-use screen
     * opens only when the stored info flag is false and the account check reports a login.
     */
    private void showSecondUseAccountDialog() {
        final SharedPreferences sharedPreferences =
                getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
        boolean isGetHwId = sharedPreferences
                .getBoolean("should_get_honor_info", false);
        boolean isAccountHasLogin = JaldaTixGetter.getInstance(getApplicationContext()).isAccountLoggedIn();
        ElneDorLog.debug("SwitchService", "isGetHwId", isGetHwId, "isAccountHasLogin", isAccountHasLogin);

        boolean shouldShow = sharedPreferences.getBoolean("should_show_dialogue_second_use", true);
        if (!shouldShow) {
            ElneDorLog.debug("SwitchService", "AccountDialog Prohibited");
            return;
        }
        if (!isGetHwId && JaldaTixGetter.getInstance(getApplicationContext()).isAccountLoggedIn()) {
            startActivityOnDisplay(new Intent(this, PermissionRequestSecondUseActivity.class));
            ShareUtils.collapseStatusBar(this);
        }
    }

    /**
     * lastStage here holds the stored mode, not the state, and setHnSyncMode compares it with the
     * requested mode. With hwSyncEnabled, -1 defaults to 0 for both values.
     */
    private void handleOpenIntent(Intent intent) {
        int lastStage = ShareUtils.getElneDorMode(getApplicationContext());
        int shareMode = -1;
        int skipDialogPrompt = 0;
        if (ElneDorConstants.hwSyncEnabled) {
            shareMode = IntentUtils.getIntExtra(intent, "share_mode", -1);
            if (shareMode == -1) {
                shareMode = 0;
            }
            if (lastStage == -1) {
                lastStage = 0;
            }
            skipDialogPrompt = IntentUtils.getIntExtra(intent, "skip_dialog_prompt", 0);
            ElneDorLog.debug("SwitchService", "onHandleIntent mode", shareMode, "prompt",
                    skipDialogPrompt);
            handleTimeoutClose(intent);
        }
        // Requests that arrive before the user is unlocked are dropped after logging, before any
        // flag or setting is written.
        if (!mUserManager.isUserUnlocked()) {
            ElneDorLog.warn("SwitchService", "click open,when boot complete user unlock!");
            return;
        }
        ShareUtils.setSwitchFlag();
        if (setHnSyncMode(shareMode, lastStage)) {
            return;
        }
        if (needPromptForSharing(shareMode, skipDialogPrompt)) {
            startActivityOnDisplay(new Intent(this, PermissionRequestPromptActivity.class));
            ShareUtils.collapseStatusBar(this);
            return;
        }
        openHnSync(shareMode);
    }

    /**
     * shareState starts as the stored state and can be overridden by share_state; only
     * refreshState receives it, while the switch uses the stored lastStage.
     */
    private void handleStateIntent(Intent intent, int state, boolean isForPowerOn) {
        int shareMode = -1;
        boolean firstUse = false;
        int skipDialogPrompt = 0;
        int lastStage = ShareUtils.getElneDorState(getApplicationContext());
        int lastSharemode = ShareUtils.getElneDorMode(getApplicationContext());
        int shareState = lastStage;
        if (ElneDorConstants.hwSyncEnabled) {
            shareMode = IntentUtils.getIntExtra(intent, "share_mode", -1);
            if (shareMode == -1) {
                shareMode = 0;
            }
            if (lastSharemode == -1) {
                lastSharemode = 0;
            }
            firstUse = IntentUtils.getBooleanExtra(intent, "skip_dialog_first_use", false);
            skipDialogPrompt = IntentUtils.getIntExtra(intent, "skip_dialog_prompt", 0);
            shareState = IntentUtils.getIntExtra(intent, "share_state", lastStage);
            ElneDorLog.debug("SwitchService", "onHandleIntent state", state, "mode", shareMode,
                    "firstUse", firstUse, "lastState", shareState, "prompt", skipDialogPrompt);
            handleTimeoutClose(intent);
        }
        if (!mUserManager.isUserUnlocked()) {
            ElneDorLog.warn("SwitchService", "click open,when boot complete user unlock!");
            return;
        }
        ShareUtils.setSwitchFlag();
        switch (state) {
            case -1:
                if (ElneDorConstants.honorShareEnabled) {
                    closeAllDiscovery(lastStage);
                } else {
                    turnOffShare(lastStage);
                }
                return;
            case 0:
                if (ElneDorConstants.honorShareEnabled) {
                    setVasDiscovery(lastStage);
                } else {
                    turnOffShare(lastStage);
                }
                return;
            // Case 2 prepares discover and then falls through into the state-1 handling.
            case 2:
                ShareUtils.prepareDiscover();
            case 1:
                // At power-on, a stored state of 0 is kept as it is and no alarm is started.
                if (isForPowerOn && lastStage == 0) {
                    return;
                }
                // Only state 1 checks whether sharing is already on; when it is, a user request
                // stops here, but a power-on request still restarts the alarm.
                if (isDiscoverableMode(state) && handleElneDorOn(shareMode, lastStage, lastSharemode)) {
                    if (!isForPowerOn) {
                        return;
                    }
                }
                if (isForPowerOn) {
                    openDiscoverableForPowerOn();
                } else {
                    boolean isSkipAccountDialog = intent.getBooleanExtra("skip_account_dialog", false);
                    ElneDorLog.debug("SwitchService", "refreshState : isSkipAccountDialog = ", isSkipAccountDialog);
                    refreshState(shareMode, firstUse, skipDialogPrompt, isSkipAccountDialog, shareState, state);
                    // Wi-Fi is turned on only after refreshState, and only when privacy permission
                    // is agreed and the discoverable flag has ended up true.
                    if (ShareUtils.isPrivacyPermissionAgreed() &&
                            isDiscoverableByUser(getApplicationContext())) {
                        ShareUtils.openWifiWhenSwitchOn(getApplicationContext(), mHandler);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Written under the lock shared with the static reader. should_show_dialogue_first_use becomes
     * the negation of no_more_remind, which defaults to true, so with that key absent it is stored
     * as false.
     */
    private void setDiscoverPref(boolean enable) {
        synchronized (lock) {
            ElneDorLog.debug("SwitchService", "setDiscoverPref:", enable);
            SharedPreferences sharedPreferences =
                    getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("discoverable_by_user", enable);
            boolean isSkipDialogReminder =
                    sharedPreferences.getBoolean("no_more_remind", true);
            edit = edit.putBoolean("should_show_dialogue_first_use", !isSkipDialogReminder);
            edit.commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ElneDorLog.debug("SwitchService", "onCreate");
        // mUserManager stays null when the returned service is not a UserManager.
        Object service = getSystemService(Context.USER_SERVICE);
        if (service instanceof UserManager) {
            mUserManager = ((UserManager) service);
        }
        mLocalBroadcast = LocalBroadcastManager
                .getInstance(getApplicationContext());
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNearbyPullSupport = "no_support";
        ElneDorLog.debug("SwitchService", "onDestroy");
    }

    /**
     * A share_mode_only value of -2 selects the mode-only path; its default of -3 never matches.
     * Otherwise a confirm status of 10000 marks a user request whose state comes from new_status,
     * defaulting to 0, and any other value is itself the state of a power-on request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            ElneDorLog.warn("SwitchService", "onHandleIntent intent is null");
            return;
        }
        final boolean isForPowerOn;
        int state;
        if (IntentUtils.getIntExtra(intent, "share_mode_only", -3) == -2) {
            handleOpenIntent(intent);
        } else {
            state = IntentUtils.getIntExtraForStartService(intent, "new_confirm_status");
            if (state == 10000) {
                isForPowerOn = false;
                state = IntentUtils.getIntExtra(intent, "new_status", 0);
            } else {
                isForPowerOn = true;
            }
            handleStateIntent(intent, state, isForPowerOn);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ElneDorLog.debug("SwitchService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isDiscoverMode(int state) {
        return state == 2;
    }

    private boolean isDiscoverableMode(int state) {
        return state == 1;
    }

    /**
     * Implemented by the dialog owner: it receives true when openDiscoverable wants the timeout
     * dialog shown, and false when discovery is closed or switched to VAS.
     */
    public interface DiscoverDialogCallback {
        void onResult(boolean isShowDailog);
    }

    /**
     * 0 when sharing with computers is not part of this build (as after an update that dropped it),
     * else 1; the settings screen then resets the stored share mode.
     */
    public static int getHnSyncOtaState() {
        return ElneDorConstants.hwSyncEnabled ? 1 : 0;
    }
}
