/*
 * A singleton that shows and removes two overlay ball windows. One is for ordinary transfers and
 * one is for devices whose getIsFileCirculation() is true, the magic ring. Device, progress and
 * result calls are routed by that same flag to FloatProgressManager or MagicRingFloatProgress.
 * Each ball has its own fields: view, layout params, device, last progress value, status code and
 * finished/failed flags. A create method must run before updates can reach a ball. Without a ball,
 * updates still go to the progress managers. Removal slides the ball out, then 500 ms later
 * detaches it and resets that ball's fields.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.util.HwNotchSizeUtil;
import com.hihonor.android.view.WindowManagerEx;

import app.capsule.CapsuleManager;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

/**
 * Class FloatWindowManager.
 */
public class FloatWindowManager {
    /**
     * Status code passed to the progress dialog on click. It starts as 108 and is reset to 108 by
     * removal and updateDevice. updateFloatStatus sets 102, 103 or 107, and each ball progress
     * update sets 103.
     */
    private int floatWindowStatus = 108;

    /**
     * Same role as floatWindowStatus, for the magic ring ball.
     */
    private int magicRingWindowStatus = 108;

    /**
     * Set only by updateTaskFinished. A true value makes a click on the ball do nothing, unless
     * the failed flag is also set.
     */
    private boolean floatTaskFinished = false;

    /**
     * Checked first on click. It is true only after updateTaskFinished reports a finished, failed
     * task, and it is cleared again on removal.
     */
    private boolean floatTaskFailed = false;

    private boolean magicRingTaskFinished = false;

    private boolean magicRingTaskFailed = false;

    /**
     * Non-null from createFloatWindow until the delayed removal runs. While it is set, further
     * create calls change nothing.
     */
    private FloatBallView floatWindow = null;

    private FloatBallView magicRingWindow = null;

    /**
     * Fetched once and cached by getWindowManager, and shared by both balls.
     */
    private volatile WindowManager windowManager = null;

    /**
     * Not cleared on removal, so a recreated ball reuses the last position.
     */
    private WindowManager.LayoutParams floatWindowParams = null;

    private WindowManager.LayoutParams magicRingWindowParams = null;

    /**
     * The last context passed to a create method. initWindowParams and setFinishedAndFailed use
     * it.
     */
    private Context context = null;

    private FrameLayout floatBallLayout = null;

    private FrameLayout magicRingBallLayout = null;

    /**
     * The device shown in the ordinary ball. The click handler reads it, and refreshDevice
     * compares against it.
     */
    private NearByDeviceEx floatDevice = null;

    /**
     * The last progress value shown in the ball, handed to the progress dialog on click.
     */
    private int floatStatusValue = 0;

    private NearByDeviceEx magicRingDevice = null;

    private int magicRingStatusValue = 0;

    /**
     * Method addDevice.
     */
    public void addDevice(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn("FloatWindowManager", "addDevice: param is null.");
            return;
        }

        // Routing rule shared by the per-device methods here: getIsFileCirculation() true goes to
        // MagicRingFloatProgress, otherwise to FloatProgressManager.
        if (device.getIsFileCirculation()) {
            MagicRingFloatProgress.getInstance().addDevice(device);
        } else {
            FloatProgressManager.getInstance().addDevice(device);
        }
    }

    /**
     * Method createFloatWindow.
     */
    public void createFloatWindow(Context contextIn, NearByDeviceEx device) {
        if (contextIn == null) {
            ElneDorLog.logError("FloatWindowManager", "context is null");
            return;
        }
        // Stored before the window manager is fetched, so initWindowParams below can use it.
        context = contextIn;
        WindowManager wm = getWindowManager(contextIn);
        if (wm == null) {
            ElneDorLog.logError("FloatWindowManager", "windowManager is null");
            return;
        }
        // get Screen Height
        DisplayMetrics dm = new DisplayMetrics();
        // The screen height sets the default vertical spot in initWindowParams.
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        // Only one ordinary ball at a time. A call while one exists ignores the new device;
        // updateDevice is the way to change it.
        if (floatWindow == null) {
            floatWindow = new FloatBallView(contextIn, floatWindowParams, false);
            floatBallLayout = floatWindow.getFloatBallLayout();

            // set the window properties
            if (floatWindowParams == null) {
                floatWindowParams = new WindowManager.LayoutParams();
                initWindowParams(floatWindow, floatWindowParams, screenHeight, false);
            } else {
                // Saved params keep the old x and y, including any set by setWindowPosition, and
                // only take the new view's size.
                floatWindowParams.width = floatWindow.getViewWidth();
                floatWindowParams.height = floatWindow.getViewHeight();
            }

            ElneDorLog.debugLog("FloatWindowManager", "Create float window");
            floatWindow.addUserItem(device);
            floatWindow.setParams(floatWindowParams);
            // Applied after setParams, to the same params object.
            adaptToCurvedScreen(floatWindowParams);

            // save the device
            floatDevice = device;

            // The listener reads the fields at click time, so it sees the current device and
            // flags, not those at creation.
            floatBallLayout.setOnClickListener(new View.OnClickListener() {
                /**
                 * Handle a click on the float ball.
                 */
                @Override
                public void onClick(View view) {
                    if (floatDevice == null) {
                        ElneDorLog.logWarn("FloatWindowManager", "onClick: mCurrentDevice is null.");
                        return;
                    }
                    // Failure wins over the finished check. A failed task shows the failure dialog
                    // and then slides the ball away.
                    if (floatTaskFailed) {
                        FloatProgressManager.getInstance().showFailedDialog(contextIn, floatDevice);
                        removeSmallWindow(contextIn);
                    } else if (!floatTaskFinished) {
                        // While the task runs, the dialog opens with the last value and status
                        // code recorded by dispatchToWindow and updateFloatStatus.
                        FloatProgressManager.getInstance().showProgressForDevice(contextIn, floatDevice,
                                floatStatusValue, floatWindowStatus);
                    } else {
                        ElneDorLog.debugLog("FloatWindowManager", "task is finished.");
                    }
                }
            });

            // Attached only once params, device and listener are in place, then animated in.
            wm.addView(floatWindow, floatWindowParams);
            floatWindow.slideIn();
        }
    }

    /**
     * Method createMagicRingSmallWindow.
     */
    public void createMagicRingSmallWindow(Context contextIn, NearByDeviceEx device) {
        if (contextIn == null || device == null) {
            ElneDorLog.logError("FloatWindowManager", "[MagicRingTag] createMagicRingSmallWindow: param is null");
            return;
        }
        context = contextIn;
        // Unlike createFloatWindow, a null device is rejected and the device kind is checked, so
        // an ordinary device never creates this ball.
        if (!device.getIsFileCirculation()) {
            ElneDorLog.logWarn("FloatWindowManager", "[MagicRingTag] createMagicRingSmallWindow: not MagicRing device");
            return;
        }
        WindowManager wm = getWindowManager(contextIn);
        if (wm == null) {
            ElneDorLog.logError("FloatWindowManager", "[MagicRingTag] createMagicRingSmallWindow: windowManager is null");
            return;
        }
        // get Screen Height
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        if (magicRingWindow == null) {
            magicRingWindow = new FloatBallView(contextIn, magicRingWindowParams, true);
            magicRingBallLayout = magicRingWindow.getFloatBallLayout();

            // set the window properties
            if (magicRingWindowParams == null) {
                magicRingWindowParams = new WindowManager.LayoutParams();
                // isMagicRing true places this ball below the ordinary ball's default spot.
                initWindowParams(magicRingWindow, magicRingWindowParams, screenHeight, true);
            } else {
                magicRingWindowParams.width = magicRingWindow.getViewWidth();
                magicRingWindowParams.height = magicRingWindow.getViewHeight();
            }

            ElneDorLog.debugLog("FloatWindowManager", "[MagicRingTag] createMagicRingSmallWindow");
            magicRingWindow.addUserItem(device);
            magicRingWindow.setParams(magicRingWindowParams);
            adaptToCurvedScreen(magicRingWindowParams);

            // save the device
            magicRingDevice = device;

            magicRingBallLayout.setOnClickListener(new View.OnClickListener() {
                /**
                 * Handle a click on the magic ring ball.
                 */
                @Override
                public void onClick(View view) {
                    if (magicRingDevice == null) {
                        ElneDorLog.logWarn("FloatWindowManager", "[MagicRingTag] onClick: mCurrentMagicRingDevice is null.");
                        return;
                    }
                    if (magicRingTaskFailed) {
                        MagicRingFloatProgress.getInstance().showFailedDialog(contextIn, magicRingDevice);
                        removeMagicRingSmallWindow(contextIn);
                    } else if (!magicRingTaskFinished) {
                        MagicRingFloatProgress.getInstance().showDialogWithStatus(contextIn, magicRingDevice,
                                magicRingStatusValue, magicRingWindowStatus);
                    } else {
                        ElneDorLog.debugLog("FloatWindowManager", "[MagicRingTag] onClick: task is finished.");
                    }
                }
            });

            wm.addView(magicRingWindow, magicRingWindowParams);
            magicRingWindow.slideIn();
        }
    }

    /**
     * Method getWindowManager.
     */
    public synchronized WindowManager getWindowManager(Context ctx) {
        // The manager is fetched lazily once. Later calls ignore ctx, and the method returns null
        // only while nothing has been cached and ctx is null or gives no WindowManager.
        if (windowManager == null && ctx != null) {
            Object obj = ctx.getSystemService(Context.WINDOW_SERVICE);
            if (obj instanceof WindowManager) {
                windowManager = (WindowManager) obj;
            }
        }
        return windowManager;
    }

    /**
     * Method initWindowParams.
     */
    private void initWindowParams(FloatBallView window, WindowManager.LayoutParams params, int screenHeight, boolean isMagicRing) {
        if (params == null || window == null) {
            ElneDorLog.logError("FloatWindowManager", "initWindowParams: param is null.");
            return;
        }
        // Uses the context field, so a create method must have stored it first. On failure the
        // params are returned without being filled in.
        if (getWindowManager(context) == null || getWindowManager(context).getDefaultDisplay() == null) {
            ElneDorLog.logWarn("FloatWindowManager", "initWindowParams: getWindowManager failed.");
            return;
        }
        // In rotation value 1 (Surface.ROTATION_90) on a notched screen, the status bar height is
        // added to the −15 dp offset. Otherwise x is the bare −15 dp, just left of the screen
        // edge.
        if (getWindowManager(context).getDefaultDisplay().getRotation() == 1
                && HwNotchSizeUtil.hasNotchInScreen()) {
            params.x = window.getStatusBarHeight() + ShareUiUtils.dpToPx(context, -15f);
        } else {
            params.x = ShareUiUtils.dpToPx(context, -15f);
        }
        // place the float window a quarter down the screen by default
        params.y = screenHeight / 4;
        // Example: a screen height of 2400 px gives y = 600 for the ordinary ball. With a view
        // height of 120 px, the magic ring ball gets y = 600 + 120 + 10 = 730.
        if (isMagicRing) {
            ElneDorLog.debugLog("FloatWindowManager", "[MagicRingTag] initWindowParams: isMagicRing.");
            params.y += window.getViewHeight() + 10;
        }
        // An application overlay that never takes key focus. FLAG_LAYOUT_NO_LIMITS lets the
        // negative x extend past the screen edge.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // With LEFT | TOP gravity, x and y are offsets from the top-left corner, which
        // setWindowPosition later writes directly.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = window.getViewWidth();
        params.height = window.getViewHeight();
    }

    /**
     * Get a FloatWindowManager instance.
     *
     * @return a FloatWindowManager instance.
     */
    public static FloatWindowManager getInstance() {
        // The holder class is loaded on the first call, so the single instance is created lazily,
        // and class loading makes that creation thread-safe.
        return FloatWindowManager.SingletonHolder.instance;
    }

    /**
     * Only on screens where ShareUiUtils.hasSideInScreen() is true: the params are wrapped in
     * WindowManagerEx.LayoutParamsEx and display side mode 1 is set on the wrapper.
     */
    private void adaptToCurvedScreen(WindowManager.LayoutParams params) {
        if (ShareUiUtils.hasSideInScreen()) {
            ElneDorLog.debugLog("FloatWindowManager", "adapt to curved screen");
            WindowManagerEx.LayoutParamsEx flagParams;
            flagParams = new WindowManagerEx.LayoutParamsEx(params);
            flagParams.setDisplaySideMode(1);
        }
    }

    /**
     * Method removeDevice.
     */
    public void removeDevice(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn("FloatWindowManager", "removeDevice: param is null.");
            return;
        }

        if (device.getIsFileCirculation()) {
            MagicRingFloatProgress.getInstance().removeDevice(device);
        } else {
            FloatProgressManager.getInstance().removeDevice(device);
        }
    }

    /**
     * Method removeSmallWindow.
     */
    public void removeSmallWindow(Context context) {
        ElneDorLog.debugLog("FloatWindowManager", "Remove small window");
        // Does nothing without a ball. The slide-out starts now, and removeFloatWindow runs 500 ms
        // later on a Handler of the calling thread, so that thread needs a Looper.
        if (floatWindow != null) {
            ElneDorLog.debugLog("FloatWindowManager", "Remove small window start");
            floatWindow.slideOut();
            // removeView.
            WindowManager wm = getWindowManager(context);
            // A second call within the delay posts another removal. That removal finds floatWindow
            // null, skips removeView and only resets the fields again.
            new Handler().postDelayed(() -> removeFloatWindow(wm), 500);
        }
    }

    /**
     * Method removeMagicRingSmallWindow.
     */
    public void removeMagicRingSmallWindow(Context context) {
        ElneDorLog.logInfo("FloatWindowManager", "removeMagicRingSmallWindow");
        if (magicRingWindow != null) {
            ElneDorLog.debugLog("FloatWindowManager", "removeMagicRingSmallWindow: remove start.");
            magicRingWindow.slideOut();
            // removeView.
            WindowManager wm = getWindowManager(context);
            new Handler().postDelayed(() -> removeMagicRingWindow(wm), 500);
        }
    }

    /**
     * Method updateProgress.
     */
    public void updateProgress(int value, long maxValue, boolean isMagicRing) {
        // Only forwards to the progress manager. The balls are updated through updateStatus state
        // 1 instead.
        if (isMagicRing) {
            MagicRingFloatProgress.getInstance().updateShareFileInfo(value, maxValue);
        } else {
            FloatProgressManager.getInstance().updateFileInfo(value, maxValue);
        }
    }

    /**
     * Method updateTaskFinished.
     */
    public void updateTaskFinished(boolean taskIsFinished, boolean taskIsFailed, boolean isMagicRing) {
        // The failed flag takes taskIsFailed only when the task is finished; an unfinished task
        // always clears it. Example: (false, true, false) stores finished false and failed false.
        if (isMagicRing) {
            magicRingTaskFinished = taskIsFinished;
            if (!taskIsFinished) {
                setFinishedAndFailed(false, true);
            } else {
                setFinishedAndFailed(taskIsFailed, true);
            }
            MagicRingFloatProgress.getInstance().updateFinishStatus(taskIsFinished, taskIsFailed);
        } else {
            floatTaskFinished = taskIsFinished;
            if (!taskIsFinished) {
                setFinishedAndFailed(false, false);
            } else {
                setFinishedAndFailed(taskIsFailed, false);
            }
            FloatProgressManager.getInstance().updateFinishStatus(taskIsFinished, taskIsFailed);
        }
    }

    /**
     * Method updateStatus.
     */
    public void updateStatus(NearByDeviceEx device, int state, int value) {
        if (device == null) {
            return;
        }
        ElneDorLog.debugLog("FloatWindowManager", "updateStatus: " + CommTransUtils.maskName(device.getBtName())
                + ", isMagicRing: " + device.getIsFileCirculation() + ", status: " + state + ", value: " + value);
        if (device.getIsFileCirculation()) {
            updateMagicRingStatus(device, state, value);
        } else {
            updateFloatStatus(device, state, value);
        }
    }

    /**
     * Method updateDeviceSendingResult.
     */
    public void updateDeviceSendingResult(NearByDeviceEx device, int size, boolean result) {
        if (device == null) {
            ElneDorLog.logWarn("FloatWindowManager", "updateDeviceSendingResult: deviceEx is null, status: " + size
                    + ", isSendingSuccess: " + result);
            return;
        }
        if (device.getIsFileCirculation()) {
            MagicRingFloatProgress.getInstance().updateDeviceResult(device, size, result, true);
        } else {
            FloatProgressManager.getInstance().updateDeviceResult(device, size, result, true);
        }
    }

    /**
     * Method setFinishedAndFailed.
     */
    public void setFinishedAndFailed(boolean value, boolean isMagicRing) {
        // The flag is stored even without a ball. The ball's look is updated, and the ball is
        // removed if that kind's progress dialog is showing, only when the ball exists.
        ElneDorLog.debugLog("FloatWindowManager", "Set FinishedAndFailed:" + value + ", isMagicRing: " + isMagicRing);
        if (isMagicRing) {
            magicRingTaskFailed = value;
            if (magicRingWindow == null) {
                return;
            }
            magicRingWindow.updateFailedStatus(value);
            if (MagicRingFloatProgress.getInstance().isDialogShowing()) {
                removeMagicRingSmallWindow(context);
            }
        } else {
            floatTaskFailed = value;
            if (floatWindow == null) {
                return;
            }
            floatWindow.updateFailedStatus(value);
            if (FloatProgressManager.getInstance().isDialogShowing()) {
                removeSmallWindow(context);
            }
        }
    }

    private void updateFloatStatus(NearByDeviceEx device, int state, int value) {
        // State 1 is a progress update: it refreshes the ball and sets status 103. State 9 is also
        // recorded as 103, 102 and 107 are kept as they are, and any other state leaves the status
        // unchanged.
        if (state == 1) {
            dispatchToWindow(value, ShareUiUtils.isNearbyDeviceEligible(device), false);
        } else if (state == 102) {
            floatWindowStatus = 102;
        } else if (state == 9) {
            floatWindowStatus = 103;
        } else if (state == 107) {
            floatWindowStatus = 107;
        } else {
            ElneDorLog.debugLog("FloatWindowManager", "status=", state, "value=" + value);
        }

        // Every state, known or not, goes on to the progress manager and, where supported, the
        // capsule. true marks the ordinary ball; updateMagicRingStatus passes false.
        FloatProgressManager.getInstance().updateDeviceProgress(device, state, value);
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setCapsuleStatusValues(state, value, true);
        }
    }

    private void updateMagicRingStatus(NearByDeviceEx device, int state, int value) {
        if (state == 1) {
            // Same mapping as updateFloatStatus, applied to the magic ring fields.
            dispatchToWindow(value, ShareUiUtils.isNearbyDeviceEligible(device), true);
        } else if (state == 102) {
            magicRingWindowStatus = 102;
        } else if (state == 9) {
            magicRingWindowStatus = 103;
        } else if (state == 107) {
            magicRingWindowStatus = 107;
        } else {
            ElneDorLog.debugLog("FloatWindowManager", "status=", state, "value=" + value);
        }
        MagicRingFloatProgress.getInstance().updateDeviceStatus(device, state, value);
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setCapsuleStatusValues(state, value, false);
        }
    }

    /**
     * Without the matching ball, neither the value nor the status 103 is recorded. A later click
     * dialog therefore still shows the earlier values.
     */
    private void dispatchToWindow(int value, int type, boolean isMagicRing) {
        if (!isMagicRing) {
            if (floatWindow == null) {
                return;
            }
            floatWindow.updateTransferProgress(value, type);
            floatStatusValue = value;
            floatWindowStatus = 103;
        } else {
            if (magicRingWindow == null) {
                return;
            }
            magicRingWindow.updateTransferProgress(value, type);
            magicRingStatusValue = value;
            magicRingWindowStatus = 103;
        }
    }

    /**
     * Method isFloatTaskFailed.
     */
    public boolean isFloatTaskFailed() {
        return floatTaskFailed;
    }

    /**
     * Method isMagicRingTaskFailed.
     */
    public boolean isMagicRingTaskFailed() {
        return magicRingTaskFailed;
    }

    /**
     * Method hasFloatWindow.
     */
    public boolean hasFloatWindow() {
        // Stays true through the 500 ms slide-out, until the delayed removal clears the view.
        return floatWindow != null;
    }

    /**
     * Method hasMagicRingWindow.
     */
    public boolean hasMagicRingWindow() {
        return magicRingWindow != null;
    }

    /**
     * Method setWindowPosition.
     */
    public void setWindowPosition(int left, int top, boolean isMagicRing) {

        // Writes only the saved params. Because removal keeps them, the next create call for that
        // ball starts from this position.
        if (isMagicRing) {
            if (magicRingWindowParams == null) {
                ElneDorLog.logError("FloatWindowManager", "Set MagicRing windowParams: winpar is null");
                return;
            }
            magicRingWindowParams.x = left;
            magicRingWindowParams.y = top;
            ElneDorLog.debugLog("FloatWindowManager", "Set MagicRing windowParams: ", left + top);
        } else {
            if (floatWindowParams == null) {
                ElneDorLog.logError("FloatWindowManager", "winpar is null");
                return;
            }
            floatWindowParams.x = left;
            floatWindowParams.y = top;
            ElneDorLog.debugLog("FloatWindowManager", "Set windowParams: ", left + top);
        }

    }

    /**
     * Method setWidgetService.
     */
    public void setWidgetService(IInstantshareWidgetService instantshareWidgetService, boolean isMagicRing) {
        // Only forwards the service, to the manager chosen by isMagicRing rather than by a device.
        if (isMagicRing) {
            MagicRingFloatProgress.getInstance().setInstantshareService(instantshareWidgetService);
        } else {
            FloatProgressManager.getInstance().setWidgetService(instantshareWidgetService);
        }
    }

    /**
     * Method updateDevice.
     */
    public void updateDevice(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn("FloatWindowManager", "updateDevice: device is null.");
            return;
        }
        // Swaps the device in an existing ball and resets its value to 0 and status to 108. The
        // finished and failed flags are left as they are.
        if (!device.getIsFileCirculation()) {
            if (floatWindow == null) {
                ElneDorLog.logWarn("FloatWindowManager", "updateDevice: mWindow is null.");
                return;
            }
            floatWindow.updateDevice(device);
            floatDevice = device;
            floatStatusValue = 0;
            floatWindowStatus = 108;
        } else {
            if (magicRingWindow == null) {
                ElneDorLog.logWarn("FloatWindowManager", "updateDevice: mMagicRingWindow is null.");
                return;
            }
            magicRingWindow.updateDevice(device);
            magicRingDevice = device;
            magicRingStatusValue = 0;
            magicRingWindowStatus = 108;
        }
    }

    /**
     * Method refreshDevice.
     */
    public void refreshDevice(NearByDeviceEx device, int type) {
        if (device == null) {
            ElneDorLog.logWarn("FloatWindowManager", "refreshDevice: device is null.");
            return;
        }

        if (device.getIsFileCirculation()) {
            // The ball is refreshed only when it shows an equal device. The progress manager is
            // refreshed in every case.
            if (magicRingWindow != null && magicRingDevice != null && magicRingDevice.equals(device)) {
                magicRingWindow.updateDeviceProgress(device, type);
            }
            MagicRingFloatProgress.getInstance().refreshDevice(device, type);
        } else {
            if (floatWindow != null && floatDevice != null && floatDevice.equals(device)) {
                floatWindow.updateDeviceProgress(device, type);
            }
            FloatProgressManager.getInstance().refreshDevice(device, type);
        }
    }

    private static class SingletonHolder {
        private static final FloatWindowManager instance = new FloatWindowManager();
    }

    /**
     * Called from the posted removal. The view fields are cleared before setFinishedAndFailed, so
     * that call only clears the failed flag and returns instead of starting another removal.
     * Params are kept for the next create call.
     */
    private void removeFloatWindow(WindowManager wm) {
        if (wm != null && floatWindow != null) {
            wm.removeView(floatWindow);
        }
        floatWindow = null;
        floatDevice = null;
        floatBallLayout = null;
        floatStatusValue = 0;
        floatWindowStatus = 108;
        // If the progress dialog is still open after the reset, it is marked confirmed.
        setFinishedAndFailed(false, false);
        if (FloatProgressManager.getInstance().isDialogShowing()) {
            FloatProgressManager.getInstance().setConfirmed(true);
        }
    }

    private void removeMagicRingWindow(WindowManager wm) {
        if (wm != null && magicRingWindow != null) {
            wm.removeView(magicRingWindow);
        }
        magicRingWindow = null;
        magicRingDevice = null;
        magicRingBallLayout = null;
        magicRingStatusValue = 0;
        magicRingWindowStatus = 108;
        setFinishedAndFailed(false, true);
        if (MagicRingFloatProgress.getInstance().isDialogShowing()) {
            MagicRingFloatProgress.getInstance().setConfirmed(true);
        }
    }

    /**
     * Private, so getInstance is the only way to get the shared manager.
     */
    private FloatWindowManager() {
    }
}
